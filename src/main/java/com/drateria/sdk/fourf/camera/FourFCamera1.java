/*
 * Drives a rear camera through the deprecated android.hardware.Camera API behind IFourFCamera, and
 * also receives that camera's preview frames. The constructor only picks the camera index.
 * openCamera opens and configures the camera, setPreviewHolder must come before completeInit,
 * which mounts a Camera1PreviewView that starts the preview, and setPreviewResolution supplies the
 * one reusable frame buffer. Most camera work runs as Runnables passed to
 * AndroidHelper.runWithHandlerAndWait with a main-looper handler. Frames go to
 * FourFCameraIntegrationWrapper.processPreviewFrame, stills go to sendFullFrame, and serious
 * failures go to fatalError.
 */
package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FourFCamera1 implements IFourFCamera, Camera.PreviewCallback {
	private static final String LOGTAG = "FourFCamera1";

	private Context mContext;
	private Handler mainHandler;
	private Camera mCamera;
	/**
	 * Index from getBestCameraIdx, fixed for the object's lifetime and used by openCamera.
	 */
	private int mCameraIndx;
	/**
	 * The single preview buffer, sized in setPreviewResolution; onPreviewFrame hands it back to
	 * the camera after each frame.
	 */
	private byte[] bufferRgb;
	/**
	 * Held weakly so the camera does not keep the layout alive; readers check for a cleared
	 * reference.
	 */
	private WeakReference<AspectRatioSafeFrameLayout> mPreviewHolderRef;
	/**
	 * Sensor orientation in degrees set by openCamera, used for the display orientation and
	 * returned by getRotation.
	 */
	private int mRotation;

	public FourFCamera1(Context context) throws FourFCameraException {
		this.mContext = context;
		this.mainHandler = new Handler(context.getMainLooper());
		this.mCameraIndx = getBestCameraIdx();
	}

	@Override
	public void setPreviewHolder(AspectRatioSafeFrameLayout previewHolder) {
		this.mPreviewHolderRef = new WeakReference<>(previewHolder);
	}

	@SuppressWarnings("deprecation")
	private static int getBestCameraIdx() throws FourFCameraException {
		// pick the first rear facing camera
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Returns the first back-facing index in camera order. With no cameras, or only
		// front-facing ones, the loop ends and error code 2 is thrown, so construction fails.
		int camCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < camCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return camIdx;
			}
		}
		throw new FourFCameraException(2, "No rear facing camera found");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void openCamera() {

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(mCameraIndx, cameraInfo);

					mCamera = Camera.open(mCameraIndx);

					// Sensor orientation is 0, 90, 180 or 270, so the modulo only guards the
					// range.
					mRotation = cameraInfo.orientation % 360;
					mCamera.setDisplayOrientation(mRotation);

					Camera.Parameters params = mCamera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

					// JPEG rotation is the sensor orientation plus 270, mod 360; e.g. 90 gives 0
					// and 270 gives 180.
					params.setRotation((mRotation + 270) % 360);
					mCamera.setParameters(params);
				} catch (RuntimeException e) {
					// On failure mCamera may stay null, and the later null checks turn calls into
					// no-ops or a fatal error.
					Log.e(LOGTAG, "FourF camera1 failed to open: " + e.getLocalizedMessage());
					FourFCameraIntegrationWrapper.fatalError();
				}
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@Override
	public void completeInit() {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// If setPreviewHolder was never called, the reference itself is null and the
					// NullPointerException is reported through fatalError; a holder that was
					// already collected just skips the view.
					AspectRatioSafeFrameLayout previewHolder = mPreviewHolderRef.get();
					if (previewHolder != null) {
						// Passing this as the preview callback routes frames to onPreviewFrame
						// once the view's surface exists.
						previewHolder.addView(new Camera1PreviewView(mContext, mCamera, FourFCamera1.this));
					}
				} catch (RuntimeException e) {
					Log.e(LOGTAG, "FourF camera1 completeInit failed: " + e.getLocalizedMessage());
					FourFCameraIntegrationWrapper.fatalError();
				}
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@Override
	public int getRotation() {
		return mRotation;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void startPreviewFrames() {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (mCamera != null) {
						Camera.Parameters params = mCamera.getParameters();
						// Only the torch is switched here; frame delivery begins when the preview
						// view's surface is created.
						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(params);
					}
				} catch (RuntimeException e) {
					Log.e(LOGTAG, "FourF camera1 startPreviewFrames failed: " + e.getLocalizedMessage());
					FourFCameraIntegrationWrapper.fatalError();
				}
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void stopPreviewFrames() {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (mCamera != null) {
						Camera.Parameters params = mCamera.getParameters();
						// Turning the torch off is all this does; the preview itself is left
						// running.
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(params);
					}
				} catch (RuntimeException e) {
					Log.e(LOGTAG, "FourF camera1 stopPreviewFrames failed: " + e.getLocalizedMessage());
					FourFCameraIntegrationWrapper.fatalError();
				}
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void closeCamera() {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (mCamera != null) {
						// cancel all callbacks:
						mCamera.setErrorCallback(null);
						// Callbacks are cleared before stopPreview and release, so no frame or
						// error callback reaches a released camera.
						mCamera.setPreviewCallback(null);
						mCamera.setPreviewCallbackWithBuffer(null);

						mCamera.stopPreview();

						mCamera.release();
						// Nulling the field makes later null-guarded calls no-ops and lets
						// closeCamera run twice without error.
						mCamera = null;
					}
				} catch (RuntimeException e) {
					Log.e(LOGTAG, "FourF camera1 closeCamera failed: " + e.getLocalizedMessage());
					FourFCameraIntegrationWrapper.fatalError();
				}
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	/**
	 * Set a hint for optimising the capture pipeline if that feature is supported
	 */
	@Override
	public void setExposureRegion(float x, float y, float width, float height) {

		// Runs on the caller's thread, unlike most methods here, and its failures are only logged,
		// not fatal.
		if (mCamera != null) {
			try {
				Log.d(LOGTAG, "Metering area (unit) x " + x + ", y " + y + " width " + width + " height " + height);

				// Restrict metering and focus to the region of interest where supported.

				Camera.Parameters params = mCamera.getParameters();
				// The larger of the two limits decides whether any area is built; each list is
				// then set only if that kind of area is supported.
				int maxFocusAreas = Math.max(params.getMaxNumMeteringAreas(), params.getMaxNumFocusAreas());
				if (maxFocusAreas > 0) {

					// converts ratio: 0.0-1.0 into camera area coordinates -1000..1000
					List<Camera.Area> meterAreas = new ArrayList<>();
					// Unit ratios map to -1000..1000 by v*2000-1000; e.g. x=0.25, y=0.25,
					// width=0.5, height=0.5 gives left -500, top -500, right 500, bottom 500.
					Rect region = new Rect((int) (x*2000f)-1000, (int) (y*2000f)-1000,
							(int) ((x+width)*2000f)-1000, (int)((y+height)*2000f)-1000);

					Log.d(LOGTAG, "Metering area left " + region.left + " top " + region.top + " width " + region.width() + " height " + region.height());

					meterAreas.add(new Camera.Area(region, 1));
					if (params.getMaxNumMeteringAreas() > 0) {
						params.setMeteringAreas(meterAreas);
					}
					if (params.getMaxNumFocusAreas() > 0) {
						params.setFocusAreas(meterAreas);
					}

					mCamera.setParameters(params);
				}


			} catch (RuntimeException e) {
				Log.e(LOGTAG, "FourF camera1 setExposureRegion failed: " + e.getLocalizedMessage());
			}

		}

	}
	/*
	 * Retrieves an estimate of the current horizontal field of view in degrees for this device,
	 * taking the preview aspect ratio and digital zoom into account.
	 * Returns 62 degrees if it could not be determined.
	 */
	private static float getCurrentHorizontalViewAngle(Camera camera) {
		try { // note Horizontal FOV is only an estimated value, and may differ from true value
			Camera.Parameters p = camera.getParameters();
			// Zoom ratios are percentages indexed by the current zoom step, so 100 means no zoom;
			// with no list, 100 is assumed.
			int zoom = p.getZoomRatios() == null ? 100 : p.getZoomRatios().get(p.getZoom());

			Camera.Size sz = p.getPreviewSize();
			double imageAspect = sz.width / (double) sz.height; // assuming landscape

			double hva = p.getHorizontalViewAngle();
			double vva = p.getVerticalViewAngle();

			// make sure hva is the larger of the two angles:
			if (hva < vva) {
				// Swaps the angles so hva holds the wider one, matching the landscape image
				// aspect.
				hva = p.getVerticalViewAngle();
				vva = p.getHorizontalViewAngle();
			}
			double HalfHorizontalViewAngle = Math.toRadians(hva / 2);
			double HalfVerticalViewAngle = Math.toRadians(vva / 2);

			// similarly triangle height ratio:
			double sensorAspectRatio = Math.tan(HalfHorizontalViewAngle ) / Math.tan(HalfVerticalViewAngle);

			// estimate horizontal FOV:
			double thetaV = Math.toRadians(vva);
			// If the sensor is wider than the preview image, the sides are cropped, so the angle
			// is rebuilt from the vertical one. With hva 60, vva 45 and a 4:3 preview, the sensor
			// aspect tan30/tan22.5 is about 1.39, above 1.33, giving 2*atan(1.33*tan22.5), about
			// 57.8 degrees.
			double thetaH = (sensorAspectRatio > imageAspect) ? 2 * Math.atan(imageAspect * Math.tan(thetaV / 2))
					: Math.toRadians(hva);

			// account for digital zoom level (%):
			thetaH = 2 * Math.atan((Math.tan(thetaH / 2) * 100) / zoom);

			// With zoom 200, the zoom step turns 57.8 degrees into 2*atan(tan28.9/2), about 30.9
			// degrees.
			float estimateFOV = (float) Math.toDegrees(thetaH);

			Log.d(LOGTAG, "Reported FOV: " + estimateFOV + " degs");

			return estimateFOV;
		} catch(RuntimeException e) {
			float estimateFOV = 62.0f; // fallback estimate for common phone cameras.
			Log.e(LOGTAG, "FourF camera1 getCurrentHorizontalViewAngle failed, using default 62: " + e.getLocalizedMessage());
			return estimateFOV;
		}
	}

	@Override
	public float getFov() {
		// Without an open camera, the NullPointerException inside is caught and the 62-degree
		// fallback is returned.
		return getCurrentHorizontalViewAngle(mCamera);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int[] getPreviewResolutionList() {
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();

		// Sizes are flattened into width,height pairs, e.g. 1920x1080 and 1280x720 give
		// [1920,1080,1280,720]; this needs an open camera and runs on the caller's thread.
		int[] sizesInIntArrayWidthThenHeight = new int[2 * sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			Camera.Size size = sizes.get(i);
			sizesInIntArrayWidthThenHeight[2 * i] = size.width;
			sizesInIntArrayWidthThenHeight[2 * i + 1] = size.height;
		}
		return sizesInIntArrayWidthThenHeight;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int[] getFullResolutionList() {
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		// Same pair layout, for still-picture sizes.
		int[] sizesInIntArrayWidthThenHeight = new int[2 * sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			Camera.Size size = sizes.get(i);
			sizesInIntArrayWidthThenHeight[2 * i] = size.width;
			sizesInIntArrayWidthThenHeight[2 * i + 1] = size.height;
		}
		return sizesInIntArrayWidthThenHeight;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setPreviewResolution(final int width, final int height) {
		Log.d(LOGTAG, "Setting preview res, width " + width + ", height " + height);

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				Camera.Parameters params = mCamera.getParameters();
				params.setPreviewSize(width, height);

				AspectRatioSafeFrameLayout previewHolder = mPreviewHolderRef.get();
				if (previewHolder != null) {
					// The layout takes height over width, e.g. 1920x1080 gives 0.5625.
					previewHolder.setAspectRatio((float) height / width);
				}

				mCamera.setParameters(params);

				// Mount a working buffer for preview frames of correct size.
				int bytesPerFrame = (int) (width * height * (ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8.0));
				bufferRgb = new byte[bytesPerFrame];
				// Only this one buffer is queued, so each frame waits until onPreviewFrame returns
				// the buffer.
				mCamera.addCallbackBuffer(bufferRgb);

			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setFullResolution(final int width, final int height) {

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				Camera.Parameters params = mCamera.getParameters();
				// The picture size applies to the JPEG delivered by later takePicture calls.
				params.setPictureSize(width, height);

				mCamera.setParameters(params);
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			FourFCameraIntegrationWrapper.processPreviewFrame(data);
		} catch (RuntimeException e) {
			Log.w(LOGTAG, "Failed to process preview frame", e);
		} finally {
			// Requeued in finally, even when processing throws; without this the camera has no
			// buffer and frame callbacks stop.
			mCamera.addCallbackBuffer(data);
		}
	}

	@Override
	public void takePicture() {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// Only starts the autofocus-then-capture chain; the picture arrives later in a
				// callback.
				handleTakePicture();
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	@Override
	public void takePictureFixedFocus(float focusDistance_cm) {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// fixed focus is not supported on camera1, use autofocus capture
				handleTakePicture();
			}
		};

		AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
	}

	/**
	 * Feature implemented in cam2 only.
	 */
	@Override
	public void requestPreviewFixedFocus(float focusDistance_cm) {

	}

	@Override
	public boolean getManualFocusCapable() {
		// With false here and in the distance queries, callers get only autofocus capture on this
		// API, which getAutoFocusReliable reports as dependable.
		return false;
	}

	@Override
	public boolean getAutoFocusReliable() {
		return true;
	}

	/**
	 * determine if we can know how far from the lens we are focusing based on lens position data.
	 * 
	 * @return true if android reports distance to focus
	 */
	@Override
	public boolean getDistanceFromFocusCapable() {
		return false;
	}

	/**
	 * @return true if can obtain focus distance by using android calibrated lens distance data.
	 */
	@Override
	public boolean getDistanceFromFocusAccurate() {
		return false;
	}


	/**
	 * return the minimum focus distance of the lens, -1 if unknown.
	 */
	@Override
	public float getMinimumFocusDistance() {
		return -1;
	}
	
	
	/**
	 * Sets auto focus mode, runs a focus pass, captures a JPEG on success and restores the preview
	 * afterwards; with no open camera it raises fatalError.
	 */
	private void handleTakePicture() {

		if (mCamera != null) {

			Camera.ShutterCallback on_shutter = new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
					// nothing to do on shutter
				}
			};

			Camera.PictureCallback on_camera_data = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {

					try {
						// Passes -1.0f because no focus distance is known on this path; a failure
						// here is only logged, so the preview still restarts.
						FourFCameraIntegrationWrapper.sendFullFrame(data, -1.0f);
					} catch (Exception e) {
						Log.e(LOGTAG, "Exception on submit autofocus full frame", e);
					}

					// return to preview:
					try {
						// Torch and continuous video focus are restored and the preview is
						// restarted, since takePicture leaves the preview stopped and the focus
						// mode at auto.
						Camera.Parameters params = mCamera.getParameters();
						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						mCamera.setParameters(params);
						mCamera.startPreview();
					} catch (Exception e) {
						Log.e(LOGTAG, "Could not restart preview, fatal error", e);
						FourFCameraIntegrationWrapper.fatalError();
					}
				}
			};

			Camera.AutoFocusCallback on_auto_focus_complete = new Camera.AutoFocusCallback() {

				// Stops a second success callback on this object from starting another capture.
				boolean done_autofocus = false;

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (done_autofocus) {
						return;
					}

					if (success) {
						// Take already focused shot:
						done_autofocus = true;
						// initiate capture of still image:
						try {
							// The shutter callback does nothing and the raw slot is null, so only
							// the JPEG callback gets data.
							mCamera.takePicture(on_shutter, null, on_camera_data);
						} catch (Exception e) {
							Log.e(LOGTAG, "Exception on takePicture:", e);
						}
					} else {
						// Each retry calls handleTakePicture again with new callbacks and a fresh
						// flag, every 300 ms until focus succeeds; if the handler cannot queue it,
						// the retry runs at once.
						Log.d(LOGTAG, "Autofocus failed, retry");
						// have another attempt in 300ms:
						if (!mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								handleTakePicture();
							}
						}, 300)) {
							// could not be queued, retry now
							handleTakePicture();
						}

					}
				}
			};

			Camera.Parameters params = mCamera.getParameters();
			// A single autoFocus pass needs FOCUS_MODE_AUTO; openCamera left the camera in
			// continuous video mode.
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(params);

			try {
				mCamera.autoFocus(on_auto_focus_complete);

			} catch (Exception e) {
				Log.e(LOGTAG, "Exception on autofocus", e);
				FourFCameraIntegrationWrapper.fatalError();
			}

		} else {
			Log.e(LOGTAG, "handleTakePicture, the camera is not open");
			FourFCameraIntegrationWrapper.fatalError();
		}

	}

}
