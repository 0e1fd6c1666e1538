package com.drateria.sdk.fourf.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.drateria.sdk.fourf.FourFUIInterface;

/**
 *
 * Default fragment UI for the Agent capture mode
 **/
public class FourFAgentUIFragment extends FourFUIFragment {

  protected TextView instruction_text_portrait;
  protected TextView instruction_text_landscape;
  protected ImageView iv_indicator_portrait;
  protected ImageView iv_indicator_landscape;
  protected TextView tv_indicator_portrait;
  protected TextView tv_indicator_landscape;

  /**
   *
   * Builds the UI from the agent layout. The differing view references are picked up in
   * {@link #initView(View)} and their visibilities are toggled in
   * {@link #configureUI(FourFUIInterface.captureMode, FourFUIInterface.printToCapture, RectF, boolean)}.
   */
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.drateria_fourf_agent_layout, container, false);
  }

  @Override
  protected void initView(View view) {
    super.initView(view);
    instruction_text_portrait = view.findViewById(R.id.tv_instruction_portrait);
    instruction_text_landscape = view.findViewById(R.id.tv_instruction);
    iv_indicator_landscape = view.findViewById(R.id.iv_indicator);
    iv_indicator_portrait = view.findViewById(R.id.iv_indicator_protrait);
    tv_indicator_landscape = view.findViewById(R.id.tv_indicator);
    tv_indicator_portrait = view.findViewById(R.id.tv_indicator_protrait);
    // The agent layout keeps the top bar but hides its text; INVISIBLE keeps the space it takes in
    // the layout.
    view.findViewById(R.id.tv_top_bar_text).setVisibility(View.INVISIBLE);
  }



  /**
   * Hides both meters; only the right one is shown again, and only if {@link #useMeter()} is set.
   **/
  @Override
  protected void setMeter(FourFUIInterface.captureMode cap_mode, FourFUIInterface.printToCapture print_to_capture){
    // Both meters are hidden before the useMeter() check, so when the meter is off none is left
    // showing.
    iv_arrowRight.setVisibility(View.INVISIBLE);
    rl_meterRight.setVisibility(View.INVISIBLE);
    iv_arrowLeft.setVisibility(View.INVISIBLE);
    rl_meterLeft.setVisibility(View.INVISIBLE);

    if(!useMeter()) return;


    // Agent mode always uses the right meter. The chosen references change only when useMeter() is
    // true.
    iv_arrowChosen = iv_arrowRight;
    rl_meterChosen = rl_meterRight;
    tv_tooCloseChosen = tv_tooCloseRight;
    tv_tooFarChosen = tv_tooFarRight;

    // Thumb labels stay upright. Finger and hand labels turn 90 degrees to read in the landscape
    // orientation.
    if(print_to_capture.isThumb()){
      tv_tooCloseChosen.setRotation(0);
      tv_tooFarChosen.setRotation(0);
    } else {
      tv_tooCloseChosen.setRotation(90);
      tv_tooFarChosen.setRotation(90);
    }

    rl_meterChosen.setVisibility(View.VISIBLE);
    iv_arrowChosen.setVisibility(View.VISIBLE);
  }



  @Override
  protected void setIndicator(FourFUIInterface.printToCapture print_to_capture) {
    // the indicators are handled by setIndicatorAgent
  }


  /**
   *
   * Changes display of digit indicator for the Agent Mode. The information is put into the
   * indicator, rather than inferred from the cropping indicator
   **/
  protected void setIndicatorAgent( FourFUIInterface.printToCapture print_to_capture ){

    // Rotation changes only for digits. For other prints the indicators are hidden below, so their
    // old rotation does not show.
    if(print_to_capture.isDigit()){
      // Flip 180 degrees to indicate left hand
      if(print_to_capture.isLeftHand()) iv_indicator_landscape.setRotation(180f);
      else iv_indicator_landscape.setRotation(0f);
    }

    setIndicatorImage(print_to_capture);

    // tv_indicator must already point at the portrait or landscape view. configureUI assigns it
    // before calling this method.
    if(print_to_capture.isDigit()){
      tv_indicator.setVisibility(View.VISIBLE);
      String display_string = getDigitDisplayString(print_to_capture);
      // Capitalises the first letter, e.g. "index" becomes "Index". An empty display string would
      // make substring(0,1) throw.
      String display_string_capital = display_string.substring(0,1).toUpperCase() + display_string.substring(1);
      tv_indicator.setText(display_string_capital);
    }else{
      tv_indicator_portrait.setVisibility(View.INVISIBLE);
      tv_indicator_landscape.setVisibility(View.INVISIBLE);
      iv_indicator_landscape.setVisibility(View.INVISIBLE);
      iv_indicator_portrait.setVisibility(View.INVISIBLE);
    }

  }


  /**
   * Adjust rotations for correct display for left/right hand and flip the fingerhint for left hand
   * Invoke setIndicatorAgent so the indicators are in correct rotation and digits will be displayed
   * in the indicator
   **/
  @Override
  public void configureUI(FourFUIInterface.captureMode cap_mode, FourFUIInterface.printToCapture print_to_capture, RectF regionOfInterest, boolean canChangeHand) {
    // The base setup runs first. The scale read below is whatever the finger hint holds after it.
    super.configureUI(cap_mode, print_to_capture, regionOfInterest, canChangeHand);


    // there is one more thing to be done for digit: take into account hand orientation
    // so we flip the iv_img accordingly

    float x_scale = iv_img_finger_hint.getScaleX();
    float y_scale = iv_img_finger_hint.getScaleY();

    // Both instruction texts are hidden here; only the one chosen below is shown again.
    instruction_text_landscape.setVisibility(View.INVISIBLE);
    instruction_text_portrait.setVisibility(View.INVISIBLE);


    // agent modes use the landscape views, all others the portrait ones
    if(cap_mode == FourFUIInterface.captureMode.AgentFinger || cap_mode == FourFUIInterface.captureMode.AgentHand) {
      // Negating both X and Y scale turns the hint 180 degrees for the left hand, matching the
      // indicator flip in setIndicatorAgent.
      iv_img_finger_hint.setScaleX(print_to_capture.isLeftHand() ? -x_scale : x_scale);
      iv_img_finger_hint.setScaleY(print_to_capture.isLeftHand() ? -y_scale : y_scale);
      // dialog_orientation is applied below to the hand switch, the instruction text and the retry
      // dialog.
      dialog_orientation = 90f;
      instruction_text = instruction_text_landscape;
      iv_indicator = iv_indicator_landscape;
      tv_indicator = tv_indicator_landscape;
    }else{
      dialog_orientation = 0f;
      instruction_text = instruction_text_portrait;
      iv_indicator = iv_indicator_portrait;
      tv_indicator = tv_indicator_portrait;
    }

    instruction_text.setVisibility(View.VISIBLE);

    // This must come after the indicator references are assigned, because setIndicatorAgent uses
    // tv_indicator.
    setIndicatorAgent(print_to_capture);

    l_switch_hand.setRotation(dialog_orientation);
    instruction_text.setRotation(dialog_orientation);
    LinearLayout ll_retry_dialog = retry_dialog.findViewById(R.id.ll_retry_dialog);
    ll_retry_dialog.setRotation(dialog_orientation);


  }

  /**
   *
   * Related references are null'ed
   **/
  @Override
  public void onDestroy(){
    super.onDestroy();

    // These references are cleared after the base class has finished its own teardown.
    instruction_text_portrait = null;
    instruction_text_landscape = null;
    iv_indicator_portrait = null;
    iv_indicator_landscape = null;
    tv_indicator_portrait = null;
    tv_indicator_landscape = null;

  }


}
