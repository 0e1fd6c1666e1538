/*
 * Builds a two-label hand selector entirely in code: a background image behind a horizontal row of
 * LEFT and RIGHT labels. The selected side has black text and the other white, and the selector
 * drawable is mirrored to match. isLeftHand switches the selection. set_invisible and set_visible
 * hide or restore the labels and background without changing the selection.
 */
package com.drateria.sdk.fourf.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * Layout for the hand selection button<br/>
 * Displays the hand selection button with two textviews for left and right, highlighting the active
 * selection.
 **/
public class LayoutSwitchHand extends RelativeLayout {

  TextView tv_left;
  TextView tv_right;
  ImageView iv_background;
  LinearLayout label_layout;

  public LayoutSwitchHand(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public LayoutSwitchHand(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public LayoutSwitchHand(Context context) {
    super(context);
    init(context);
  }

  /**
   * Every constructor calls this, so the view always starts with left selected.
   */
  protected void init(Context context) {
    tv_left = new TextView(context);
    tv_right = new TextView(context);
    iv_background = new ImageView(context);
    label_layout = new LinearLayout(context);
    label_layout.addView(tv_left);
    label_layout.addView(tv_right);
    addView(iv_background);
    // Adding the children gives them default layout params; the getLayoutParams calls below depend
    // on this step coming first.
    addView(label_layout);

    label_layout.setOrientation(LinearLayout.HORIZONTAL);
    label_layout.setWeightSum(2.0f);

    tv_left.setText(R.string.drateria_fourf_left);
    tv_right.setText(R.string.drateria_fourf_right);

    tv_left.setAllCaps(true);
    tv_right.setAllCaps(true);
    tv_left.setGravity(Gravity.CENTER);
    tv_right.setGravity(Gravity.CENTER);


    iv_background
        .setImageDrawable(
            ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_hand_selector, null));

    // Converts dp to pixels; at density 2.0, 30 dp becomes 60 px and 170 dp becomes 340 px.
    float density = context.getResources().getDisplayMetrics().density;

    label_layout.getLayoutParams().height = (int) (30 * density);
    label_layout.getLayoutParams().width = (int) (170 * density);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (85 * density),
        (int) (30 * density));

    // With a weight sum of 2.0, each label's weight of 1 gives it half of the 170 dp row.
    params.weight = 1.0f;
    params.gravity = Gravity.CENTER;

    tv_left.setLayoutParams(params);
    tv_right.setLayoutParams(params);

    set_left_selected();
  }

  /**
   * Set which hand is selected, reflect also on display
   * @param is_left whether it is a left hand
   **/
  public void isLeftHand(boolean is_left) {
    if(is_left) set_left_selected();
    else set_right_selected();
  }

  private void set_left_selected() {
    tv_left.setTextColor(Color.BLACK);
    tv_right.setTextColor(Color.WHITE);
    // A scale of -1 mirrors the selector drawable so its highlight sits on the left.
    iv_background.setScaleX(-1);
  }

  private void set_right_selected() {
    tv_left.setTextColor(Color.WHITE);
    tv_right.setTextColor(Color.BLACK);
    iv_background.setScaleX(1);
  }


  public void set_invisible() {
    tv_left.setVisibility(View.INVISIBLE);
    tv_right.setVisibility(View.INVISIBLE);
    // Clears the drawable, so set_visible has to load it again; the mirroring stays on the view
    // and carries over.
    iv_background.setImageResource(android.R.color.transparent);
  }

  public void set_visible() {
    tv_left.setVisibility(View.VISIBLE);
    tv_right.setVisibility(View.VISIBLE);
    iv_background
        .setImageDrawable(
            ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_hand_selector, null));
  }
}
