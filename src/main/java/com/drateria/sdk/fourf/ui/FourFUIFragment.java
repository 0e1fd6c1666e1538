/*
 * Runs the on-screen side of a finger or hand capture session on top of a camera preview: it finds
 * the layout views, builds reusable processing and retry dialogs and a pulsing focus icon, and
 * adds a transparent surface above the preview where detected regions are drawn as rounded boxes.
 * The caller registers a listener with onReady, then calls configureUI for each target, then feeds
 * handleUIInstruction and displayRealTimeInformation while frames are analysed. Blocking
 * instructions and the final dismiss show modal dialogs whose Next button reports back through
 * FourFUIIntegrationWrapper or finishes the activity. Shared state links the calls: configureUI
 * stores the capture mode and target that later instructions read, setMeter picks which meter
 * views the "Chosen" fields point at, and a lock-guarded counter decides when the processing
 * dialog may close.
 */
package com.drateria.sdk.fourf.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.fourf.UICustomization;
import com.drateria.sdk.fourf.onFourFFragmentReadyListener;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * Implements SurfaceHolder.Callback as well as the capture UI interface, so the same instance
 * tracks whether the overlay surface it draws region boxes on is usable.
 */
public class FourFUIFragment extends Fragment implements FourFUIInterface, SurfaceHolder.Callback {

    private final static String LOGTAG = "FourFUIFragment";

    /**
     * Holds the camera preview. It also hosts the overlay surface, is handed out by
     * getPreviewHolder, and is rescaled by configureUI to zoom the preview.
     */
    private AspectRatioSafeFrameLayout cameraLayout;
    /**
     * Only reported to from onViewCreated, so it has to be set through onReady before the view is
     * created, or neither ready nor fail is delivered.
     */
    private onFourFFragmentReadyListener listener;
    protected TextView instruction_text;
    /**
     * Created in initView. onProcessingStart, onProcessingStop, onTakePictureStart/Stop,
     * onImageAcceptance and onImageRejection all post to it, so none of them may be called before
     * initView has run.
     */
    private Handler mainHandler;

    // Progress Processing Stuff
    private Dialog processing_dialog;
    /**
     * Runs from 0 to 1 and drives both the sliding image fill and the position of the scan line in
     * the processing dialog.
     */
    private final ValueAnimator processing_animator = ValueAnimator.ofFloat(0, 1);
    /**
     * A short "try again" notice that onImageRejection shows for 1.5 seconds. FourFUIFinish
     * dismisses it.
     */
    protected Dialog retry_dialog;
    /**
     * Rotation in degrees applied to the message box of every blocking and dismiss dialog. Nothing
     * in this class changes it from 0.
     */
    protected float dialog_orientation = 0;

    // Focus animation
    private ImageView iv_focus_icon;
    /**
     * Pulses the focus icon's scale between half size and full size while a picture is being
     * taken.
     */
    private final ValueAnimator focus_animator = ValueAnimator.ofFloat(0.5f, 1);


    /**
     * Holder of the transparent overlay surface. It is replaced whenever the surface callbacks
     * hand over a holder.
     */
    private SurfaceHolder roisSurfaceHolder;
    /**
     * Volatile so that a change made by the surface callbacks is seen by whichever thread calls
     * displayRealTimeInformation.
     */
    private volatile boolean surfaceAvailable = false;
    /**
     * True only while the last instruction was Yes or Wait. It selects green instead of red for
     * the region boxes.
     */
    private boolean shouldStayStill = false;
    /**
     * Number of onProcessingStart calls minus onProcessingStop calls, read and written only under
     * processing_lock. The dialog is allowed to close only once this count is no longer positive.
     */
    private int processing_counter = 0;
    /**
     * Set by the first start that shows the dialog and cleared by the delayed stop check. Nested
     * starts therefore do not post a second show.
     */
    private boolean showing_processing = false;
    private final Object processing_lock = new Object();
    /**
     * Set through setShowInstructionScreen and read only on the first configureUI call. Setting it
     * after that call has no effect.
     */
    private boolean shouldShowInstructionScreen = false;

    /**
     * Meter views for a left-hand target. Right-hand counterparts follow; setMeter shows one set
     * and hides the other.
     */
    protected ImageView iv_arrowLeft;
    protected RelativeLayout rl_meterLeft;
    protected TextView tv_tooFarLeft;
    protected TextView tv_tooCloseLeft;

    protected ImageView iv_arrowRight;
    protected RelativeLayout rl_meterRight;
    protected TextView tv_tooFarRight;
    protected TextView tv_tooCloseRight;

    /**
     * Set by configureUI to the opposite of target.isLeftHand().
     */
    public boolean usingRightHand;
    /**
     * Aliases for either the left or the right meter set. initView defaults them to the left set
     * and setMeter re-points them per target; handleUIInstruction and displayRealTimeInformation
     * only ever touch these aliases.
     */
    protected ImageView iv_arrowChosen;
    protected RelativeLayout rl_meterChosen;
    protected TextView tv_tooFarChosen;
    protected TextView tv_tooCloseChosen;
    protected ImageView iv_img_finger_hint;
    protected ImageView iv_indicator;
    protected TextView tv_indicator;
    protected ImageView iv_close;
    /**
     * Keeps HAND_LEFT until configureUI stores the real target. It drives the mirroring of
     * indicator icons and the text of the switch-hand dialog.
     */
    protected FourFUIInterface.printToCapture print_to_capture = FourFUIInterface.printToCapture.HAND_LEFT;
    public RelativeLayout screen_overlay;
    /**
     * Null until configureUI runs. handleUIInstruction updates the indicator only in Hand and
     * AgentHand modes, and DISPLAY_HELP passes this value to the instruction dialog.
     */
    protected FourFUIInterface.captureMode mCaptureMode;
    protected LayoutSwitchHand l_switch_hand;

    /**
     * Cleared on the first configureUI, so the decision to show help or hide the overlay is made
     * once per fragment instance.
     */
    private boolean isConfigureFirstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here (false), because the fragment framework attaches the returned view to
        // the container itself.
        return inflater.inflate(R.layout.drateria_fourf_capture_fragment,
                container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both the missing-view IllegalArgumentException and any other RuntimeException from setup
        // become a fail callback instead of a crash. The early return keeps the ready callback
        // from also firing.
        super.onViewCreated(view, savedInstanceState);

        try {
            initView(view);
        } catch (RuntimeException runtimeException) {
            Log.e(LOGTAG, "FourF initView failed", runtimeException);

            if (null != listener) {
                listener.onFourFFragmentFail();
            }

            return;
        }

        if (null != listener) {
            listener.onFourFFragmentReady();
        }
    }

    /**
     * Protected so a subclass can extend setup. Missing views are signalled with
     * IllegalArgumentException, which onViewCreated catches as a RuntimeException.
     */
    protected void initView(View view) throws NullPointerException {
        // Bound to the main looper, so work posted from any calling thread runs on the UI thread,
        // where views may be touched.
        mainHandler = new Handler(requireContext().getMainLooper());
        cameraLayout = view.findViewById(R.id.camera_preview);
        instruction_text = view.findViewById(R.id.tv_instruction);
        iv_arrowLeft = view.findViewById(R.id.iv_arrowLeft);
        rl_meterLeft = view.findViewById(R.id.rl_meterLeft);
        tv_tooFarLeft = view.findViewById(R.id.tv_tooFarLeft);
        tv_tooCloseLeft = view.findViewById(R.id.tv_tooCloseLeft);

        iv_arrowRight= view.findViewById(R.id.iv_arrowRight);
        rl_meterRight =view.findViewById(R.id.rl_meterRight);
        tv_tooFarRight =  view.findViewById(R.id.tv_tooFarRight);
        tv_tooCloseRight = view.findViewById(R.id.tv_tooCloseRight);
        iv_img_finger_hint = view.findViewById(R.id.img_finger_hint);
        iv_indicator = view.findViewById(R.id.iv_indicator);
        tv_indicator = view.findViewById(R.id.tv_indicator);
        iv_focus_icon = view.findViewById(R.id.iv_focus_icon);
        screen_overlay = view.findViewById(R.id.screen_overlay);
        l_switch_hand = view.findViewById(R.id.l_switch_hand);
        iv_close = view.findViewById(R.id.iv_close);

        // Any one id missing from the layout aborts setup before a listener or dialog is created.
        if( null == cameraLayout
            || null == instruction_text
            || null == iv_arrowLeft
            || null == rl_meterLeft
            || null == tv_tooFarLeft
            || null == tv_tooCloseLeft
            || null == iv_arrowRight
            || null == rl_meterRight
            || null == tv_tooFarRight
            || null == tv_tooCloseRight
            || null == iv_img_finger_hint
            || null == iv_indicator
            || null == tv_indicator
            || null == iv_focus_icon
            || null == screen_overlay
            || null == l_switch_hand
            || null == iv_close
        ){
            throw new IllegalArgumentException("FourF A UI view could not be found");
        }

        // Use the left Arrow as standard... (not right...)
        iv_arrowChosen = iv_arrowLeft;
        rl_meterChosen = rl_meterLeft;
        tv_tooCloseChosen = tv_tooCloseLeft;
        tv_tooFarChosen = tv_tooFarLeft;

        // The overlay starts visible. It is hidden by configureUI when no instruction screen is
        // requested, or by showInstructionDialog when there is no context.
        screen_overlay.setVisibility(View.VISIBLE);

        // Each dialog is built once here and reused, so show and dismiss calls later act on the
        // same instances.
        setupProcessingDialog();
        setupRetryDialog();
        setupFocusAnimation();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with cameraLayout as parent only to get matching layout params, then added
        // last, so it sits after the preview's children.
        SurfaceView roisSurface = (SurfaceView) inflater.inflate(R.layout.drateria_fourf_roi_surface, cameraLayout, false);
        cameraLayout.addView(roisSurface);
        cameraLayout.setFixedHeight(true);
        // Puts the surface's window above the other surfaces, including the camera preview. With
        // the transparent format set below, only the drawn boxes cover the preview.
        roisSurface.setZOrderOnTop(true);
        roisSurfaceHolder = roisSurface.getHolder();
        // Registering here is what makes surfaceCreated and surfaceDestroyed keep surfaceAvailable
        // in step with the surface's life.
        roisSurfaceHolder.addCallback(this);
        roisSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        l_switch_hand.setOnClickListener(clicked -> FourFUIIntegrationWrapper.requestSwitchHand());
        iv_close.setOnClickListener(clicked -> FourFUIIntegrationWrapper.requestCancel());
    }

    /**
     * Builds the non-cancelable processing dialog, so the back key cannot close it. Only the
     * counter logic in onProcessingStop, or FourFUIFinish, dismisses it.
     */
    private void setupProcessingDialog()
    {
        // Create Processing Dialog Box
        processing_dialog = new Dialog(getActivity());
        processing_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the layout's own content shows over the capture
        // screen.
        processing_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        processing_dialog.setContentView(R.layout.drateria_fourf_dialog_processing);

        SlidingImageView slidingImageView = processing_dialog.findViewById(R.id.processing_fingerprint_image_authenticator);
        ImageView line = processing_dialog.findViewById(R.id.splash_line_authenticator);


        // REVERSE together with INFINITE makes the value run 0→1→0 in 800 ms legs until
        // onProcessingStop pauses it.
        processing_animator.setRepeatMode(ValueAnimator.REVERSE);
        processing_animator.setRepeatCount(ValueAnimator.INFINITE);
        int mDuration = 800;
        processing_animator.setDuration(mDuration);
        processing_animator.addUpdateListener(animation -> {
            slidingImageView.mPercent = (float)animation.getAnimatedValue();
            line.setTranslationX((float)animation.getAnimatedValue() * slidingImageView.getWidth() - line.getWidth() * 0.5f);
        });
        

        processing_dialog.setCancelable(false);
    }

    /**
     * Hides the focus icon until onTakePictureStart and sets it to pulse between 0.5 and 1 scale
     * in 800 ms legs.
     */
    private void setupFocusAnimation() {
        iv_focus_icon.setVisibility(View.INVISIBLE);
        focus_animator.setRepeatMode(ValueAnimator.REVERSE);
        focus_animator.setRepeatCount(ValueAnimator.INFINITE);
        int mDuration = 800;
        focus_animator.setDuration(mDuration);
        focus_animator.addUpdateListener(animation -> {
            iv_focus_icon.setScaleX((float)animation.getAnimatedValue());
            iv_focus_icon.setScaleY((float)animation.getAnimatedValue());
        });
    }

    /**
     * Protected so a subclass can restyle the retry notice. It is non-cancelable and slides in
     * with the drateria_fourf_dialog_slide window animation.
     */
    protected void setupRetryDialog() {
        retry_dialog = new Dialog(getActivity());
        retry_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        retry_dialog.setCancelable(false);
        retry_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        retry_dialog.setContentView(R.layout.drateria_fourf_dialog_alert);

        // Written into the window attributes before the first show, so the animation applies to
        // every later show and dismiss.
        retry_dialog.getWindow().getAttributes().windowAnimations = R.style.drateria_fourf_dialog_slide;

        ImageView image_bg = retry_dialog.findViewById(R.id.imageView);
        ImageView image_fg = retry_dialog.findViewById(R.id.imageView2);
        // Both layers go through UICustomization so the error image picks up the configured
        // background and foreground colours.
        image_bg.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_error_background, null)));
        image_fg.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_error_foreground, null)));

        TextView mainText = retry_dialog.findViewById(R.id.tv_mainText);
        mainText.setText(R.string.drateria_fourf_try_again);
    }

    /**
     * Subclass hook. When true, displayRealTimeInformation draws region boxes on the overlay
     * surface.
     */
    protected boolean useBlobs()
    {
        return true;
    }

    /**
     * Subclass hook. When true, hand mode uses the mitten guide and its 46/240 proportion instead
     * of the finger guide.
     */
    protected boolean useMitten()
    {
        return false;
    }

    /**
     * Subclass hook. When false, setMeter hides both meters and displayRealTimeInformation leaves
     * the arrow alone.
     */
    protected boolean useMeter()
    {
        return true;
    }

    /**
     * Updates three things in turn: the meter arrow, the instruction text and the hand-mode
     * indicator. Only the arrow and indicator steps are guarded; the text step runs unguarded.
     * Because it touches views directly, callers must be on the main thread while the fragment is
     * attached, since getString and getResources need a context.
     */
    public void handleUIInstruction(FourFUIInterface.uiInstruction instruction)
    {
        try
        {
            // Update arrows
            if ( instruction != FourFUIInterface.uiInstruction.InvalidROIS &&
                    instruction != FourFUIInterface.uiInstruction.FingersTooFarApart &&
                    instruction != FourFUIInterface.uiInstruction.FingersHoldApart &&
                    instruction != FourFUIInterface.uiInstruction.WrongHand ) {
                iv_arrowChosen.setVisibility(View.VISIBLE);
            }
            else
            {
                iv_arrowChosen.setVisibility(View.INVISIBLE);
            }

            // Reset shadow on both, to make colour updating easier
            tv_tooCloseChosen.setShadowLayer(0, 0, 0, Color.WHITE);
            tv_tooFarChosen.setShadowLayer(0, 0, 0, Color.WHITE);

            // Colour arrows according to instruction
            if (instruction == FourFUIInterface.uiInstruction.RoiTooBig) {
                // A shadow radius of 20 in white makes the "too close" label glow, so the user is
                // told which way to move. Any instruction other than RoiTooBig or RoiTooSmall gets
                // a green arrow and no glow.
                tv_tooCloseChosen.setShadowLayer(20, 0, 0, Color.WHITE);
                iv_arrowChosen.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_triangle_white, null));
            } else if (instruction == FourFUIInterface.uiInstruction.RoiTooSmall) {
                tv_tooFarChosen.setShadowLayer(20, 0, 0, Color.WHITE);
                iv_arrowChosen.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_triangle_white, null));
            } else {
                iv_arrowChosen.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_triangle_green, null));
            }
        }
        catch ( RuntimeException a_exception)
        {
            Log.e(LOGTAG, "FourF handleUIInstruction could not update arrows", a_exception);
        }

        // Should we stop taking pictures?
        shouldStayStill = (instruction == FourFUIInterface.uiInstruction.Yes || instruction == FourFUIInterface.uiInstruction.Wait);

        // Update instruction text

        String textInstruction = "";
        // Only FingersTooFarApart, FingersHoldApart and WrongHand set an icon. For every other
        // instruction the indicator is hidden in hand modes.
        boolean show_instruction_image = false;
        int instruction_image = 0;

        // ImageTooDim blanks the text on purpose. Values not listed also end up with "" after the
        // warning is logged. Wait and ImageRequestedWaiting share the hold-still text.
        switch(instruction)
        {
            case Yes:
                textInstruction = getString(R.string.drateria_fourf_taking_picture);
                break;
            case Wait:
                textInstruction = getString(R.string.drateria_fourf_hold_still);
                break;
            case RoiTooBig:
                textInstruction = getString(R.string.drateria_fourf_move_away);
                break;
            case RoiTooSmall:
                textInstruction = getString(R.string.drateria_fourf_move_closer);
                break;
            case ImageTooDim:
                textInstruction = "";
                break;
            case FingersTooFarApart:
                show_instruction_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_hold_together;
                textInstruction = getString(R.string.drateria_fourf_hold_fingers_together);
                break;
            case FingersHoldApart:
                show_instruction_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_hold_apart;
                textInstruction = getString(R.string.drateria_fourf_hold_fingers_apart);
                break;
            case FingersHigh:
                textInstruction = getString(R.string.drateria_fourf_move_down);
                break;
            case FingersLow:
                textInstruction = getString(R.string.drateria_fourf_move_up);
                break;
            case FingersFarLeft:
                textInstruction = getString(R.string.drateria_fourf_move_right);
                break;
            case FingersFarRight:
                textInstruction = getString(R.string.drateria_fourf_move_left);
                break;
            case OutOfFocus:
                textInstruction = getString(R.string.drateria_fourf_out_of_focus);
                break;
            case ImageRequestedWaiting:
                textInstruction = getString(R.string.drateria_fourf_hold_still);
                break;
            case InvalidROIS:
                textInstruction = getString(R.string.drateria_fourf_searching);
                break;
            case WrongHand:
                show_instruction_image = true;
                instruction_image = R.drawable.drateria_fourf_wrong_hand;
                textInstruction = getString(R.string.drateria_fourf_switch_hand);
                break;
            default:
                Log.w(LOGTAG, "FourF handleUIInstruction unknown instruction");
        }

        // Update specific UI stuff
        instruction_text.setText(textInstruction);

        // Show instruction icons, if needed
        try
        {
            // In finger and thumb modes the indicator keeps the digit icon that setIndicatorImage
            // chose in configureUI, so instructions never overwrite it.
            if( mCaptureMode == FourFUIInterface.captureMode.Hand || mCaptureMode == FourFUIInterface.captureMode.AgentHand)
            {
                if (show_instruction_image) {
                    iv_indicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(), instruction_image, null));
                    iv_indicator.setVisibility(View.VISIBLE);
                    // Shown as drawn for left-hand targets and mirrored horizontally with scaleX
                    // −1 for all others. The choice uses the target stored by configureUI.
                    if (print_to_capture.isLeftHand()) {
                        iv_indicator.setScaleX(1f);
                    } else {
                        iv_indicator.setScaleX(-1f);
                    }
                }
                else {
                    iv_indicator.setVisibility(View.INVISIBLE);
                }
            }
        }
        catch ( RuntimeException a_exception)
        {
            Log.e(LOGTAG, "FourF handleUIInstruction could not update indicator", a_exception);
        }
    }

    /**
     * Builds "<side> <part>" from two string resources joined by a space; for example, RING_RIGHT
     * yields the right string, a space and the ring string. INVALID and any unlisted value yield
     * an empty string.
     */
    protected String getDigitDisplayString(FourFUIInterface.printToCapture print_to_capture) {
        switch (print_to_capture) {

            case HAND_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_hand);
            case HAND_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_hand);

            case THUMB_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_thumb);
            case THUMB_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_thumb);

            case INDEX_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_index);
            case INDEX_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_index);

            case MIDDLE_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_middle);
            case MIDDLE_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_middle);

            case RING_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_ring);
            case RING_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_ring);

            case LITTLE_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_little);
            case LITTLE_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_little);

            case INVALID:
                return "";

            default:
                return "";
        }
    }

    /**
     * Prefixes the present-your string to the display string of the current target.
     */
    private String getSwitchHandInstructionString() {
        return (getString(R.string.drateria_fourf_present_your) + " " + getDigitDisplayString(print_to_capture));
    }

    /**
     * DISPLAY_HELP opens the instruction dialog and returns without reporting anything from here.
     * Every other value builds a fresh non-cancelable message dialog whose only button reports
     * NEXT back to the integration wrapper.
     */
    public void handleBlockingUIInstruction(FourFUIInterface.blockingUIInstruction instruction)
    {
        if( instruction == FourFUIInterface.blockingUIInstruction.DISPLAY_HELP)
        {
            showInstructionDialog(mCaptureMode);
            return;
        }

        try
        {
            final Dialog dialog = new Dialog(getContext());
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.drateria_fourf_dialog_message);

            TextView mainText = dialog.findViewById(R.id.tv_mainText);
            TextView smallText = dialog.findViewById(R.id.tv_smallMessage);
            Button cancel = dialog.findViewById(R.id.button_cancel);
            Button next = dialog.findViewById(R.id.button_next);
            ImageView image = dialog.findViewById(R.id.imageView);
            ImageView image2 = dialog.findViewById(R.id.imageView2);
            View verticalLine = dialog.findViewById(R.id.lineAcross2);
            LinearLayout ll_dialog_box = dialog.findViewById(R.id.ll_dialog_box);

            next.setText(R.string.drateria_fourf_next);
            // Dismissing first and then reporting NEXT means the next blocking instruction, if
            // any, opens after this dialog has gone.
            next.setOnClickListener(v -> {
                if (dialog != null)
                    dialog.dismiss();

                FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.NEXT);
            });
            // Rotates only the inner box, so the dialog window itself keeps its place.
            ll_dialog_box.setRotation(dialog_orientation);

            // Cancel and its divider are removed, so Next is the only action. Because the dialog
            // cannot be cancelled, that button is the sole path back to the wrapper.
            cancel.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) next.getLayoutParams();
            params.weight = 2;
            next.setLayoutParams(params);

            switch (instruction) {
                // The small text is built from print_to_capture as last set by configureUI.
                case SWITCH_CAPTURE_TARGET:
                    mainText.setText(getString(R.string.drateria_fourf_next_change_hands));
                    smallText.setText(getSwitchHandInstructionString());
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_switch_hand_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_switch_hand_foreground, null)));
                    dialog.show();
                    break;

                // The enrollment-step and INTERNAL_MISMATCH cases differ only in their main text.
                // All of them reuse the completed background and foreground images.
                case ENROLLMENT_STEP2_OF_2:
                    mainText.setText(getString(R.string.drateria_fourf_success_first_scan_complete));
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
                    dialog.show();
                    break;

                case ENROLLMENT_STEP2_OF_3:
                    mainText.setText(getString(R.string.drateria_fourf_success_first_scan_of_three_complete));
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
                    dialog.show();
                    break;

                case ENROLLMENT_STEP3_OF_3:
                    mainText.setText(getString(R.string.drateria_fourf_success_second_scan_of_three_complete));
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
                    dialog.show();
                    break;

                case INTERNAL_MISMATCH:
                    mainText.setText(getString(R.string.drateria_fourf_requires_restart));
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
                    dialog.show();
                    break;
            }
        }
        catch(RuntimeException e){
            Log.e(LOGTAG, "FourF blocking instruction failed to show", e);

            // Continue as if the user had pressed next
            FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.NEXT);
        }
    }

    /**
     * Expects rois to hold at least four rectangles with coordinates as fractions (0–1) of the
     * overlay. Indexes 0–3 are read without a length check.
     */
    public void displayRealTimeInformation(RectF[] rois, float distance) {
        if(useMeter())
        {
            try {
                // Moves the arrow by distance × meter height × 0.102, truncated to an int. For
                // example, distance 0.5 with a 500 px meter gives 25.5, drawn at 25 px; negative
                // distances move the arrow up.
                float proportional_height_of_acceptable = 0.102f;
                iv_arrowChosen.setTranslationY((int) (distance * rl_meterChosen.getHeight() * proportional_height_of_acceptable));
            } catch (RuntimeException e) {
                Log.e(LOGTAG, "FourF failed to update meter", e);
            }
        }

        if(useBlobs())
        {
            // Both early returns avoid calling lockCanvas on a surface that has been destroyed or
            // does not exist yet.
            if (false == surfaceAvailable) {
                return;
            }

            if (null == roisSurfaceHolder) {
                return;
            }

            Canvas c = roisSurfaceHolder.lockCanvas();
            // lockCanvas can still return null if the surface is not ready, so nothing is drawn
            // and there is nothing to unlock.
            if (null == c) {
                return;
            }

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // SRC mode writes the paint's alpha straight into the pixels instead of blending, so
            // overlapping boxes keep the same translucency rather than darkening.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // Clear the boxes drawn for the previous frame

            // Canvas size in pixels, used to scale the fractional region coordinates.
            float canvasHeight = c.getHeight();
            float canvasWidth = c.getWidth();

            Path path = new Path();

            // Actual drawing of the rois. Cycle through each finger.
            if (shouldStayStill)
                paint.setColor(Color.argb(150, 0, 217, 0));
            else
                paint.setColor(Color.argb(128, 153, 0, 0));

            for (int i = 0; i <= 3; i++) {
                // Scales fractions to pixels. For example, on a 1000×2000 canvas, a region of left
                // 0.1, top 0.2, right 0.3, bottom 0.6 becomes 100, 400, 300, 1200.
                RectF oval =
                    new RectF(rois[i].left * canvasWidth, rois[i].top * canvasHeight,
                              rois[i].right * canvasWidth, rois[i].bottom * canvasHeight);
                // A corner radius of half the shorter side rounds the short ends fully. In the
                // example above, width 200 and height 800 give r = 100, a pill shape.
                float r = (Math.min(oval.height(), oval.width())) / 2.0f;
                // The one Path object is reused, so it has to be emptied before each finger's
                // shape is added.
                path.reset();
                path.addRoundRect(oval, r, r, Path.Direction.CW);
                c.drawPath(path, paint);
            }
            // Posts the frame. Each successful lockCanvas must be matched by this call before the
            // surface can be locked again.
            roisSurfaceHolder.unlockCanvasAndPost(c);
        }
    }

    public void setPreviewResolution(int x, int y){
        // Not used.
    }

    /**
     * Counts every start, but only the first start since the dialog was last hidden posts a show.
     * The post happens outside the lock, and the show itself runs on the main thread.
     */
    public void onProcessingStart()
    {
        synchronized (processing_lock) {
            processing_counter++;

            if (showing_processing)
            {
                return;
            }
            showing_processing = true;
        }

        mainHandler.post(() -> {
            try {
                if (null != processing_dialog && null != processing_animator) {
                    processing_animator.start();
                    processing_dialog.show();
                }
            }
            catch (final RuntimeException a_exception)
            {
                Log.w(LOGTAG, "Exception showing processing dialog");
            }
        });
    }


    /**
     * Decrements now but decides 300 ms later whether to hide. For example, if the count goes from
     * 1 to 0 and a start arrives within 300 ms, the count is back at 1 and no new show is posted
     * because showing_processing is still true; the delayed check then returns, so the dialog does
     * not flicker.
     */
    public void onProcessingStop()
    {
        synchronized (processing_lock) {
            processing_counter--;
        }

        mainHandler.postDelayed(() -> {
            synchronized (processing_lock) {
                if( processing_counter > 0 ) {
                    // There are still processes in operation (some must have stopped while others started)
                    return;
                }

                // Cleared under the same lock that the starts read, so the next start after a real
                // hide posts a show again.
                showing_processing = false;
            }

            try
            {
                // The animator is paused, not cancelled, before the dialog is dismissed.
                if(null != processing_animator)
                    processing_animator.pause();

                if (null != processing_dialog) {
                    processing_dialog.dismiss();
                }
            }
            catch(final RuntimeException a_exception)
            {
                Log.w(LOGTAG, "Exception dismissing processing dialog");
            }

        }, 300);
    }

    /**
     * The animator and the icon are both handled on the main thread. A failure is logged, and
     * picture taking is not affected.
     */
    public void onTakePictureStart() {
        mainHandler.post(() -> {
            // Make the "take picture" animation
            try {
                if(null != focus_animator) {
                    focus_animator.start();
                    iv_focus_icon.setVisibility(View.VISIBLE);
                }
            }
            catch (final RuntimeException a_exception)
            {
                Log.w(LOGTAG, "Exception showing focus animation");
            }
        });
    }

    /**
     * The 50 ms delay keeps the icon up briefly after picture taking ends.
     */
    public void onTakePictureStop() {
        mainHandler.postDelayed(() -> {
            try
            {
                if(null != focus_animator)
                    focus_animator.pause();

                iv_focus_icon.setVisibility(View.INVISIBLE);
            }
            catch(final RuntimeException a_exception)
            {
                Log.w(LOGTAG, "Exception stopping focus animation");
            }
        }, 50); // Remove animation shortly after stopping taking pictures
    }

    /**
     * Vibrates for 300 ms as acceptance feedback. A SecurityException, for example without the
     * VIBRATE permission, is a RuntimeException and is only logged.
     */
    public void onImageAcceptance() {
        mainHandler.post(() -> {
            try {
                Vibrator v = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            }
            catch(final RuntimeException a_exception)
            {
                Log.w(LOGTAG, "Exception on vibration");
            }
        });
    }

    /**
     * Clears the boxes on the calling thread, then shows the retry notice on the main thread.
     */
    public void onImageRejection() {
        clear_rois();


        mainHandler.post(() -> {
            if (null != retry_dialog) {
                retry_dialog.show();
            }

            // Nested inside the show post, so the 1.5 second timer starts only after the notice
            // has been shown.
            mainHandler.postDelayed(() -> {
                if (null != retry_dialog) {
                    retry_dialog.dismiss();
                }
            }, 1500);
        });
    }


    /**
     * Protected so a subclass can supply its own help screen. With no context, the overlay is
     * hidden instead, so the capture screen is not left covered.
     */
    protected void showInstructionDialog(FourFUIInterface.captureMode mode)
    {
        Context context = getContext();

        if( null != context)
        {
            InstructionalDialog dialog = new InstructionalDialog(context, R.style.Theme_AppCompat_Light_NoActionBar);
            dialog.setUpFourFInstructions(this, mode);
            dialog.show();
        }
        else
        {
            Log.e(LOGTAG, "Failed to show InstructionDialog, null context");
            screen_overlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wipes the overlay to transparent. Unlike displayRealTimeInformation, it does not check
     * surfaceAvailable; it relies on lockCanvas returning null when there is no surface, and it
     * needs initView to have set the holder.
     */
    private void clear_rois()
    {
        Canvas c = roisSurfaceHolder.lockCanvas();
        if (null == c) {
            return;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        roisSurfaceHolder.unlockCanvasAndPost(c);
    }


    /**
     * Deprecated alias that forwards unchanged to setIndicatorImage.
     */
    @Deprecated
    protected void setInstructionIndicator(FourFUIInterface.printToCapture print)
    {
        setIndicatorImage(print);
    }

    /**
     * Only single-digit targets get an icon; left and right share one drawable per digit. HAND_*
     * and INVALID targets hide the indicator. Right-side targets are mirrored with scaleX −1.
     */
    protected void setIndicatorImage(FourFUIInterface.printToCapture print_to_capture)
    {
        int instruction_image = 0;
        boolean show_indicator_image = false;

        switch(print_to_capture)
        {
            case THUMB_LEFT:
            case THUMB_RIGHT:
                show_indicator_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_thumb;
                break;
            case INDEX_LEFT:
            case INDEX_RIGHT:
                show_indicator_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_index;
                break;
            case MIDDLE_LEFT:
            case MIDDLE_RIGHT:
                show_indicator_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_middle;
                break;
            case RING_LEFT:
            case RING_RIGHT:
                show_indicator_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_ring;
                break;
            case LITTLE_LEFT:
            case LITTLE_RIGHT:
                show_indicator_image = true;
                instruction_image = R.drawable.drateria_fourf_indicator_little;
                break;
        }

        if( show_indicator_image )
        {
            iv_indicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(), instruction_image, null));
            iv_indicator.setVisibility(View.VISIBLE);

            if( print_to_capture.isLeftHand() ) {
                iv_indicator.setScaleX(1f);
            }
            else {
                iv_indicator.setScaleX(-1f);
            }
        }
        else
        {
            iv_indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a text label only for targets where isDigit() is true. It upper-cases the first
     * character, so "left index" becomes "Left index". The display string must not be empty,
     * because substring(0, 1) would throw on "".
     */
    protected void setIndicator(FourFUIInterface.printToCapture print_to_capture)
    {
        setIndicatorImage(print_to_capture);

        if( print_to_capture.isDigit() ) {
            tv_indicator.setVisibility(View.VISIBLE);

            String display_string = getDigitDisplayString(print_to_capture);
            String display_string_capital = display_string.substring(0, 1).toUpperCase() + display_string.substring(1);
            tv_indicator.setText(display_string_capital);
        }
        else
            tv_indicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both arrows and both meters, then re-points the "Chosen" aliases and shows only the
     * chosen meter. The arrow stays hidden until handleUIInstruction shows it. When useMeter() is
     * false, the aliases keep their previous targets.
     */
    protected void setMeter(FourFUIInterface.captureMode mode, FourFUIInterface.printToCapture print_to_capture)
    {
        try
        {
            // Hide everything, and then show what is needed below
            iv_arrowRight.setVisibility(View.INVISIBLE);
            rl_meterRight.setVisibility(View.INVISIBLE);
            iv_arrowLeft.setVisibility(View.INVISIBLE);
            rl_meterLeft.setVisibility(View.INVISIBLE);

            // Not everyone wants to use the meter
            if(!useMeter())
                return;

            // Determine what we need to show
            if( print_to_capture.isLeftHand() )
            {
                iv_arrowChosen = iv_arrowLeft;
                rl_meterChosen = rl_meterLeft;
                tv_tooCloseChosen = tv_tooCloseLeft;
                tv_tooFarChosen = tv_tooFarLeft;
            }
            else
            {
                iv_arrowChosen = iv_arrowRight;
                rl_meterChosen = rl_meterRight;
                tv_tooCloseChosen = tv_tooCloseRight;
                tv_tooFarChosen = tv_tooFarRight;
            }

            // We want to show it, use the chosen elements established above:

            rl_meterChosen.setVisibility(View.VISIBLE);
        }
        catch ( final RuntimeException a_exception)
        {
            Log.e(LOGTAG, "FourF could not setup meter", a_exception);
        }
    }

    /**
     * Asks UI to configure itself (show/hide views) before starting the capture process.
     * @param mode The capture mode (finger, thumb, hand)
     * @param target the image you want to capture
     * @param regionOfInterest
     */
    public void configureUI(FourFUIInterface.captureMode mode, FourFUIInterface.printToCapture target, RectF regionOfInterest, boolean canSwitchHand)
    {
        try
        {
            // Removes boxes left over from the previous target before the new one is configured.
            clear_rois();

            // These fields must be stored before anything that reads them, such as the indicator
            // mirroring and the switch-hand text.
            usingRightHand = !target.isLeftHand();
            mCaptureMode = mode;// Keep track of this, we might need it for later
            print_to_capture = target;

            if( isConfigureFirstTime) // Only do this once per session of 4f, no matter how many different UI's we configure, so that, the user only sees this once per session
            {
                // Ensure a new screen each time
                isConfigureFirstTime = false;

                // When help is requested, the overlay stays visible. Otherwise it is hidden here,
                // and only on this first call.
                if (shouldShowInstructionScreen)
                {
                    FourFUIIntegrationWrapper.requestHelp(); // Show instruction screen
                }
                else
                {
                    screen_overlay.setVisibility(View.INVISIBLE);
                }

            }

            // The switch-hand control is told the current side before it is shown. When switching
            // is not allowed, it is hidden.
            if( canSwitchHand ) {
                l_switch_hand.isLeftHand(target.isLeftHand());
                l_switch_hand.set_visible();
            }
            else {
                l_switch_hand.set_invisible();
            }

            // Order matters: setMeter re-points the chosen meter views that later instructions
            // update.
            setMeter(mode, target);

            setIndicator(target);


            // Zoom aims for the region's height to fill 0.5 of the preview; the scale is never
            // below 1. For example, a region height of 0.25 gives scale 2, the hand then spans
            // 0.5, and the finger guide scales by 0.5 / 0.16 = 3.125.
            if (mode == FourFUIInterface.captureMode.Hand || mode == FourFUIInterface.captureMode.AgentHand) {
                // Scale the cameraLayout to an appropriate zoom based on the ROI detector, and not the other way round!
                // i.e. the region of interest will know roughly how big the hand is relative to the image, so it can zoom in so that the hand takes up a pre-determined size in portrait view
                float proportion = 0.5f;
                float proportionOfHandWidth = regionOfInterest.height();
                float scale = Math.max(proportion / proportionOfHandWidth, 1);
                // Without preview zoom, the scale stays 1, but the guide is still sized to the
                // unzoomed region.
                if (!SupportDefinition.canPreviewZoom()) {
                    scale = 1f;
                }

                cameraLayout.setScaleX(scale);
                cameraLayout.setScaleY(scale);

                float actualProportionOfHandWidth = scale * proportionOfHandWidth;

                float hand_guide_proportion = 0.16f; // guide image portion of width is roughly 0.16 of the width of the image
                if(useMitten()) {
                    // Replaces the 0.16 guide proportion with 46/240, about 0.19, so the mitten
                    // image is sized to the region its own way.
                    hand_guide_proportion = (46f / 240f);
                    iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_mitten, null));
                }
                else {
                    iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_finger_guide_nq8, null));
                }

                float scaleOfGuide = actualProportionOfHandWidth / hand_guide_proportion;

                // A negative X scale mirrors the guide for right-hand targets.
                iv_img_finger_hint.setScaleX(target.isLeftHand() ? scaleOfGuide : -scaleOfGuide);
                iv_img_finger_hint.setScaleY(scaleOfGuide);

                // Slide the image according to where the region of interest is located relative to the center of the image
                iv_img_finger_hint.setTranslationY( (float)((regionOfInterest.centerY() - 0.5) * scale * cameraLayout.getHeight()) );
                // Offsets are the region centre's distance from 0.5, times the zoom, times the
                // unscaled layout size. For example, centre Y 0.6, scale 2 and height 1000 give
                // 200 px down.
                iv_img_finger_hint.setTranslationX( (float)((regionOfInterest.centerX() - 0.5) * scale * cameraLayout.getWidth()) );
            }
            else if (mode == FourFUIInterface.captureMode.Finger || mode == FourFUIInterface.captureMode.AgentFinger) {
                // Scale the cameraLayout and image to an appropriate zoom based on the ROI detector, and not the other way round!
                // i.e. the region of interest will know roughly how big the finger is relative to the image, so it can zoom in so that the finger takes up a pre-determined size

                float proportion = 0.15f;
                float proportionOfFingerWidth = regionOfInterest.height();
                float scale = Math.max(proportion / proportionOfFingerWidth, 1);

                // Keep the preview unscaled where zooming is not supported
                if (!SupportDefinition.canPreviewZoom()) {
                    scale = 1f;
                }

                cameraLayout.setScaleX(scale);
                cameraLayout.setScaleY(scale);

                float actualProportionOfFingerWidth = scale * proportionOfFingerWidth;

                float finger_guide_proportion = 0.075f; // guide image portion of width is roughly 0.075 of the width of the image
                iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_digit_landscape_guide, null));

                float scaleOfGuide = actualProportionOfFingerWidth / finger_guide_proportion;

                iv_img_finger_hint.setScaleX(target.isLeftHand() ? scaleOfGuide : -scaleOfGuide);
                iv_img_finger_hint.setScaleY(scaleOfGuide);

                // Slide the image and camera according to where the region of interest is located relative to the center of the image
                iv_img_finger_hint.setTranslationY( (float)((regionOfInterest.centerY() - 0.5) * scale * cameraLayout.getHeight()) );
                iv_img_finger_hint.setTranslationX( (float)((regionOfInterest.centerX() - 0.5) * scale * cameraLayout.getWidth()) );

            }
            else if (mode == FourFUIInterface.captureMode.Thumb) {
                // Set the hint as it needs to be the one and only portrait finger hint
                iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_digit_portrait_guide, null));

                // Thumbs aim for 0.3 with a 0.16 guide and are never mirrored. For example, region
                // height 0.1 gives scale 3, the thumb spans 0.3, and the guide scale is 0.3 / 0.16
                // = 1.875.
                float thumb_guide_proportion = 0.16f;
                // Scale the cameraLayout to an appropriate zoom for digit capture
                float proportionOfThumbWidth = regionOfInterest.height();
                float proportion = 0.3f;

                float scale = Math.max(proportion / proportionOfThumbWidth, 1);

                // Keep the preview unscaled where zooming is not supported
                if (!SupportDefinition.canPreviewZoom()) {
                    scale = 1f;
                }

                cameraLayout.setScaleX(scale);
                cameraLayout.setScaleY(scale);

                float actualProportionOfThumbWidth = scale * proportionOfThumbWidth;



                float scaleOfGuide = actualProportionOfThumbWidth / thumb_guide_proportion;

                iv_img_finger_hint.setScaleX(scaleOfGuide);
                iv_img_finger_hint.setScaleY(scaleOfGuide);

                // Slide the image according to where the region of interest is located relative to the center of the image
                iv_img_finger_hint.setTranslationY( (float)((regionOfInterest.centerY() - 0.5) * scale * cameraLayout.getHeight()) );
                iv_img_finger_hint.setTranslationX( (float)((regionOfInterest.centerX() - 0.5) * scale * cameraLayout.getWidth()) );
            }
            // else leave guide and image alone.
        }
        catch(final RuntimeException e)
        {
            // Any failure while configuring, including running out of memory while loading
            // drawables, cancels the capture through the wrapper rather than leaving a
            // half-configured screen.
            Log.e(LOGTAG, "FourF Exception configuring the UI:", e);
            FourFUIIntegrationWrapper.requestCancel(); // We had problems. It's not safe to continue.
        }
        catch (final OutOfMemoryError e)
        {
            Log.e(LOGTAG, "FourF Error configuring the UI:", e);
            FourFUIIntegrationWrapper.requestCancel(); // We had problems. It's not safe to continue.
        }
    }

    /**
     * Returns null until initView has run.
     */
    public AspectRatioSafeFrameLayout getPreviewHolder()
    {
        return cameraLayout;
    }

    /**
     * Must be called before onViewCreated, since that is the only place the listener is used.
     */
    public void onReady(onFourFFragmentReadyListener onFourFFragmentReadyListener) {
        this.listener = onFourFFragmentReadyListener;
    }

    /**
     * Shows a final message whose Next button closes the screen through FourFUIFinish. Reasons
     * without a case, and any failure while building the dialog, finish immediately without a
     * message.
     */
    public void dismiss(FourFUIInterface.FourFFinishReason reason)
    {
        try
        {
            Dialog dialog = new Dialog(getContext());
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.drateria_fourf_dialog_message);

            TextView mainText = dialog.findViewById(R.id.tv_mainText);
            TextView smallText = dialog.findViewById(R.id.tv_smallMessage);
            Button cancel = dialog.findViewById(R.id.button_cancel);
            Button next = dialog.findViewById(R.id.button_next);
            ImageView image = dialog.findViewById(R.id.imageView);
            ImageView image2 = dialog.findViewById(R.id.imageView2);
            View verticalLine = dialog.findViewById(R.id.lineAcross2);
            LinearLayout ll_dialog_box = dialog.findViewById(R.id.ll_dialog_box);

            next.setText(R.string.drateria_fourf_next);
            next.setOnClickListener(v -> {
                if (dialog != null)
                    dialog.dismiss();

                FourFUIFinish();
            });
            ll_dialog_box.setRotation(dialog_orientation);

            cancel.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) next.getLayoutParams();
            params.weight = 2;
            next.setLayoutParams(params);

            switch (reason) {
                // This is the only case that relabels the button, here to the OK text.
                case SUCCESS_ENROLL:
                    mainText.setText(getString(R.string.drateria_fourf_success_all_scans_complete));
                    smallText.setText(getString(R.string.drateria_fourf_you_have_completed_enrollment));
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_encrypting_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_encrypting_foreground, null)));
                    next.setText(getString(R.string.drateria_fourf_ok));
                    cancel.setVisibility(View.GONE);
                    verticalLine.setVisibility(View.GONE);
                    dialog.show();
                    break;

                // The authenticate, liveness, enroll-failure, timeout and error cases set only the
                // first image and no colouring, so the second image keeps whatever the layout
                // gives it.
                case SUCCESS_AUTHENTICATE:
                    mainText.setText(R.string.drateria_fourf_success);
                    smallText.setText(R.string.drateria_fourf_fingerprint_recognition_complete);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_complete, null));
                    dialog.show();
                    break;

                case SUCCESS_EXPORT:
                    mainText.setText(R.string.drateria_fourf_success);
                    smallText.setText(R.string.drateria_fourf_capture_complete);
                    image.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
                    image2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
                    dialog.show();
                    break;

                case FAIL_AUTHENTICATE:
                    mainText.setText(R.string.drateria_fourf_fail_authenticate);
                    smallText.setText(R.string.drateria_fourf_fingerprint_recognition_failed);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
                    dialog.show();
                    break;

                case FAIL_LIVENESS:
                    mainText.setText(R.string.drateria_fourf_liveness_fail);
                    smallText.setText(R.string.drateria_fourf_fingerprint_recognition_failed);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
                    dialog.show();
                    break;

                case FAIL_ENROLL:
                    mainText.setText(R.string.drateria_fourf_sorry);
                    smallText.setText(R.string.drateria_fourf_enrollment_failed);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
                    dialog.show();
                    break;

                case TIMEOUT:
                    mainText.setText(R.string.drateria_fourf_sorry);
                    smallText.setText(R.string.drateria_fourf_timeout);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
                    dialog.show();
                    break;

                case ERROR:
                    mainText.setText(R.string.drateria_fourf_sorry);
                    smallText.setText(R.string.drateria_fourf_encountered_error);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
                    dialog.show();
                    break;

                default:
                    FourFUIFinish();
            }

        }
        catch( final RuntimeException a_exception)
        {
            Log.w(LOGTAG, "FourF Dismiss dialog failed to show:", a_exception);
            FourFUIFinish();
        }

    }

    /**
     * Dismisses both reusable dialogs and then finishes the hosting activity. When the fragment is
     * detached, only the dialogs are dismissed.
     */
    protected void FourFUIFinish()
    {
        if (null != processing_dialog) {
            processing_dialog.dismiss();
        }

        if (null != retry_dialog) {
            retry_dialog.dismiss();
        }

        if (null != getActivity()) {
            getActivity().finish();
        }
    }


    /**
     * Must be called before the first configureUI to have any effect.
     */
    public void setShowInstructionScreen(boolean showInstructionScreen) {
        shouldShowInstructionScreen = showInstructionScreen;
    }

    /**
     * Stores the holder the surface actually uses and marks it drawable.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        roisSurfaceHolder = holder;
        roisSurfaceHolder.addCallback(this);
        surfaceAvailable = true;
    }

    /**
     * Swaps in the holder passed to the callback and moves this callback registration onto it.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (null != roisSurfaceHolder) {
            roisSurfaceHolder.removeCallback(this);
        }
        roisSurfaceHolder = holder;
        roisSurfaceHolder.addCallback(this);
    }

    /**
     * Stops displayRealTimeInformation from locking a surface that no longer exists.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
    }
}
