/*
 * Shows a full-screen instruction dialog that loops a capture-mode-specific video until the user
 * continues or cancels. setUpFourFInstructions sets up the window, reloads the layout, wires the
 * buttons and picks the video and text; it can be called again on the same dialog. Playback starts
 * only when the TextureView reports its surface. The player and surface are shared fields, freed
 * by destroy_media_player when the surface goes away or the dialog stops. Continuing reports NEXT
 * and hides the fragment's overlay; any cancel reports CANCEL.
 */
package com.drateria.sdk.fourf.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;

/**
 *
 * Instructional dialog that is shown at the start of the 4F module/fragment.<br/>
 * It runs a video indicating the correct way to hold the hand for the capture.
 * The video (eg. hand, finger, thumb etc.) depends on the {@link FourFUIInterface.captureMode}
 *
 **/
public class InstructionalDialog extends Dialog {

  private MediaPlayer instructionMediaPlayer;
  private Surface instructionSurface;
  private boolean contentViewSet;

  public InstructionalDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  /**
   * Instructional dialog can be reused, this method sets it up correctly
   **/
  public void setUpFourFInstructions(
      FourFUIFragment fourfFragment,
      FourFUIInterface.captureMode capture_mode
  ) {
    // requestWindowFeature throws once content has been set, so on reuse this step is skipped.
    if (!contentViewSet) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setBackgroundDrawable(new ColorDrawable(0));

    // Inflates a fresh layout on every call, so views hidden by an earlier setup start visible
    // again.
    setContentView(R.layout.drateria_fourf_instructions_fragment);
    contentViewSet = true;

    // Runs for back presses and outside touches, since the dialog is cancelable, and for the
    // cancel button.
    setOnCancelListener( dialoginterface -> {
      FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.CANCEL);
      dismiss();
    });

    Button btn_getStarted = getWindow().getDecorView().findViewById(R.id.button_next);
    Button btn_cancel = getWindow().getDecorView().findViewById(R.id.button_Cancel);



    btn_getStarted.setOnClickListener(l -> {
      fourfFragment.screen_overlay.setVisibility(View.INVISIBLE);
      FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.NEXT);
      dismiss();
    });

    // Goes through cancel() rather than dismiss() so the cancel listener reports CANCEL.
    btn_cancel.setOnClickListener(l -> {
      cancel();
    });



    TextView instructions_text = getWindow().getDecorView().findViewById(R.id.tv_instructions);
    ImageView iv_fingers_together = getWindow().getDecorView().findViewById(R.id.iv_fingers_together);

    int anim_res_id;

    // Hand and the default case use the same video and text; only Thumb and Finger hide the
    // fingers-together image.
    switch (capture_mode) {
      case Hand:
        anim_res_id = R.raw.drateria_fourf_animation_fourf;
        instructions_text.setText(R.string.drateria_fourf_instruction_text_fourf);
        break;
      case Thumb:
        anim_res_id = R.raw.drateria_fourf_animation_thumb;
        instructions_text.setText(R.string.drateria_fourf_instruction_text_thumb);
        iv_fingers_together.setVisibility(View.INVISIBLE);
        break;
      case Finger:
        anim_res_id = R.raw.drateria_fourf_animation_finger;
        instructions_text.setText(R.string.drateria_fourf_instruction_text_finger);
        iv_fingers_together.setVisibility(View.INVISIBLE);
        break;
      default:
        anim_res_id = R.raw.drateria_fourf_animation_fourf;
        instructions_text.setText(R.string.drateria_fourf_instruction_text_fourf);
    }

    TextureView instructionalVideoView = getWindow().getDecorView().findViewById(R.id.instructional_animation);
    instructionalVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
          // Frees any player and surface left from an earlier surface before new ones are created.
          destroy_media_player();
          // If create fails it returns null, and the next call throws into the catch, so nothing
          // plays.
          instructionMediaPlayer = MediaPlayer.create(fourfFragment.getContext(), anim_res_id);
          instructionSurface = new Surface(surface);
          instructionMediaPlayer.setSurface(instructionSurface);
          instructionMediaPlayer.setLooping(true);
          // Fills the view, cropping the video where aspect ratios differ.
          instructionMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
          instructionMediaPlayer.start();
        } catch (Exception e) {
          System.err.println("Error playing intro video: " + e.getMessage());
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        destroy_media_player();
        // True lets the TextureView release its SurfaceTexture itself, after the player has
        // stopped using it.
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    });
    getWindow().getAttributes().windowAnimations = R.style.Theme_AppCompat_Dialog;
    setCancelable(true);
  }


  /**
   * Sets the fields to null after release, so repeat calls from onStop and surface destruction do
   * nothing.
   */
  private void destroy_media_player() {
    // stop, reset, then release; the nulling makes a second call from onStop or surface
    // destruction do nothing.
    if(instructionMediaPlayer != null ){
      instructionMediaPlayer.stop();
      instructionMediaPlayer.reset();
      instructionMediaPlayer.release();
      instructionMediaPlayer = null;
    }
    if (instructionSurface != null) {
      instructionSurface.release();
      instructionSurface = null;
    }
  }

  /**
   * Stops playback whenever the dialog is hidden, even if the surface is not yet destroyed.
   */
  @Override
  public void onStop() {
    destroy_media_player();
    super.onStop();
  }
}
