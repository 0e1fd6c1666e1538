package com.drateria.sdk.imagingcore;

/**
 * The CameraSamplingPolicy interface is responsible for controlling how the system will behave while acquiring image samples.
 */
public interface CameraSamplingPolicy {
  int selectCamera();
  boolean useTorch();
  boolean torchModeBatterySaving();
  boolean useFlash();
  boolean useShutterSound();
  boolean useVibration();
  boolean useFlashAnim();
  boolean useCamera2();

  //Control how the autofocus feature works
  int autofocusMaxRetriesCount();
  /**
   * Delay before an autofocus retry; the factor below accompanies it, bounded by the retry count.
   */
  long autofocusRetryDelay();
  float autofocusRetryDelayFactor();
}
