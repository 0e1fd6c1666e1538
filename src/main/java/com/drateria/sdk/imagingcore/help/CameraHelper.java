package com.drateria.sdk.imagingcore.help;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for the android.hardware.Camera API. The lux reading, sensorManager, isCamera2
 * and failReason are static, so they are shared by all callers in the process.
 */
public class CameraHelper {
    private static final String LOG_TAG = CameraHelper.class.getName();
    private static final int MINIMUM_WIDTH = 2500;
    public static final int FOURF_MINIMUM_WIDTH = 2500;
    public static final int FOURF_OPTIMAL_WIDTH = 3264;
    public static final int FOURF_PREVIEW_OPTIMUM_WIDTH = 720;
    public static final int FOURF_PREVIEW_OPTIMUM_HEIGHT = 1280;
    public static final int FOURF_PREVIEW_OPTIMUM_WIDTH_FOUR_BY_THREE = 960;
    public static final float ASPECT_RATIO_TOLERANCE = 0.001f;
    private static boolean isCamera2 = false;
    private static boolean isRightHand = false;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    public static Camera.Size getLargestCameraResolution(Camera.Parameters parameters) {
        // Return the cameras supported picture size with largest area
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size largest = null;
        int max_area = 0;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (area > max_area) {
                largest = s;
                max_area = area;
            }
        }
        return largest;
    }

    /**
     * Attempt to pick a camera resolution of the given aspect ratio whose width is larger than
     * FOURF_MINIMUM_WIDTH and closest to FOURF_OPTIMAL_WIDTH
     *
     * @param sizes       - Sizes supported by the camera
     * @param aspectRatio - One of hardcoded aspect ratios we support, mainly because of
     *                    different viewports (4x3 vs 16x9)
     * @return Camera size, with approximately correct size, of the correct AR
     */
    public static Camera.Size determineCameraResolutionCamera1(List<Camera.Size> sizes, double aspectRatio) {
        double viewportAspectRatio = aspectRatio;
        List<Rect> sizeRectangles = new ArrayList<>();
        for (Camera.Size s : sizes) {
            sizeRectangles.add(new Rect(0, 0, s.width, s.height));
        }
        Rect rectangleSize = determineCameraResolution(sizeRectangles, viewportAspectRatio);
        for (Camera.Size s : sizes) {
            // A match exists because the rects were built from these same sizes. When dimensions
            // repeat, the first Camera.Size with them is returned.
            if (s.width == rectangleSize.width() && s.height == rectangleSize.height()) {
                return s;
            }
        }
        // never reach this, because rectangle list is the same as size list, so a match should exist;
        // return first size then
        return sizes.get(0);
    }

    /**
     * Attempt to pick a camera resolution of the given aspect ratio whose width is larger than
     * FOURF_MINIMUM_WIDTH and closest to FOURF_OPTIMAL_WIDTH. If no size matches the aspect ratio,
     * the largest size is used
     *
     * @param sizes       - Sizes supported by the camera
     * @param aspectRatio - One of hardcoded aspect ratios we support, mainly because of
     *                    different viewports (4x3 vs 16x9)
     * @return Camera size, with approximately correct size, of the correct AR
     */
    public static Rect determineCameraResolution(List<Rect> sizes, double aspectRatio) {
        // Precondition: sizes must not be empty, since get(0) throws otherwise. The -1 sentinel
        // lets any matching size, even one of zero area, replace the default.
        Rect largest_size = sizes.get(0);
        Rect closest_size = largest_size;
        int largest_area = -1;
        double largest_aspect = 0;
        List<Double> aspects = new ArrayList<>();
        // find the largest size possible
        for (Rect s : sizes) {
            int area = s.width() * s.height();
            double aspect = Math.abs((double) s.width() / (double) s.height());
            if (Math.abs(aspect - aspectRatio) < ASPECT_RATIO_TOLERANCE) {
            }
            aspects.add(aspect);
            // Strict > keeps the first of several equal-area matches.
            if (area > largest_area && Math.abs(aspect - aspectRatio) < ASPECT_RATIO_TOLERANCE) {
                largest_size = s;
                largest_area = area;
                largest_aspect = aspect;
            }
        }
        // early exit when none match
        if (largest_area == -1) {
            Log.e("determineRes", "Fail to find any candidates - this should not happen. Using largest res");
            // we have no candidates, use largest size available no matter what aspect its
            int indexOfSizeListToUse = 0;
            // largest_area is still -1 here, so index 0 is kept when every area is 0, and the
            // first of equal-area sizes wins.
            for (int i = 0; i < sizes.size(); i++) {
                Rect s = sizes.get(i);
                int area = s.width() * s.height();
                if (area > largest_area) {
                    indexOfSizeListToUse = i;
                    largest_area = area;
                }
            }
            return sizes.get(indexOfSizeListToUse);
        }
        // collect all sizes with the aspect ratio of the largest match
        Iterator<Rect> itSize = sizes.iterator();
        // aspects was filled in the same order as sizes, so advancing both iterators together
        // pairs each size with its own ratio; adding to one list without the other would misalign
        // them.
        Iterator<Double> itAspect = aspects.iterator();
        List<Rect> candidates = new ArrayList<>();
        while (itSize.hasNext() && itAspect.hasNext()) {
            double a = itAspect.next();
            Rect s = itSize.next();
            // Matches against largest_aspect, the exact ratio of the largest match, rather than
            // the requested ratio, so every candidate shares one ratio.
            if (Math.abs(a - largest_aspect) < ASPECT_RATIO_TOLERANCE) {
                candidates.add(s);
            }
        }
        if (candidates.size() < 1) {
            Log.e("determineRes", "Fail to find any candidates - this should not happen. Using largest res");
            // no candidates, use the first largest one
            return largest_size;
        }

        // pick the candidate closest to the optimal width
        itSize = candidates.iterator();
        double closest_width = Double.MAX_VALUE;
        closest_size = largest_size;
        while (itSize.hasNext()) {
            Rect s = itSize.next();
            // Picks the width nearest FOURF_OPTIMAL_WIDTH among widths strictly above
            // FOURF_MINIMUM_WIDTH. With candidates 4032 (diff 768) and 2592 (diff 672), 2592 wins.
            // If no candidate is wider than 2500, the largest-area match is returned.
            double width_diff = Math.abs(s.width() - FOURF_OPTIMAL_WIDTH);
            if (width_diff < closest_width && s.width() > FOURF_MINIMUM_WIDTH) {
                closest_width = width_diff;
                closest_size = s;
            }
        }
        return closest_size;
    }

    /**
     * Give a list of preview sizes and a list of full sizes, find the best preview size and a fullSize
     * using magic numbers. The two will have the same aspect ratio
     *
     * @param previewSizes the supported preview sizes
     * @param fullSizes    the supported full sizes
     * @return a preview and full size of best matching resolution, or null if input was invalid
     */
    public static Pair<Camera.Size, Camera.Size> detectBestPreviewAndFullSizesWithSameAspectRatio(List<Camera.Size> previewSizes, List<Camera.Size> fullSizes) {
        if (previewSizes == null || fullSizes == null) {
            // The input was invalid
            return null;
        }

        List<Camera.Size> sixteenByNineCompatiblePreviewSizes = new ArrayList<>();
        List<Camera.Size> sixteenByNineCompatibleFullSizes = new ArrayList<>();
        List<Camera.Size> fourByThreeCompatiblePreviewSizes = new ArrayList<>();
        List<Camera.Size> fourByThreeCompatibleFullSizes = new ArrayList<>();
        for (int i = 0; i < previewSizes.size(); i++) {
            Camera.Size s = previewSizes.get(i);
            // The ratio is width over height, so portrait-shaped sizes such as 1080x1920 (0.5625)
            // fall into neither bucket.
            double viewportAspectRatio = Math.abs((double) s.width / (double) s.height);

            if (Math.abs(viewportAspectRatio - (16.0 / 9.0)) < CameraHelper.ASPECT_RATIO_TOLERANCE) {
                // Found a matching resolution that has the correct aspect ratio
                if (s.height >= 480) {
                    sixteenByNineCompatiblePreviewSizes.add(s);
                }
            } else if (Math.abs(viewportAspectRatio - (4.0 / 3.0)) < CameraHelper.ASPECT_RATIO_TOLERANCE) {
                if (s.height >= 480) {
                    fourByThreeCompatiblePreviewSizes.add(s);
                }
            }
        }

        // handle full sizes
        for (int i = 0; i < fullSizes.size(); i++) {
            Camera.Size s = fullSizes.get(i);
            double viewportAspectRatio = Math.abs((double) s.width / (double) s.height);

            if (Math.abs(viewportAspectRatio - (16.0 / 9.0)) < CameraHelper.ASPECT_RATIO_TOLERANCE) {
                // Found a matching resolution that has the correct aspect ratio
                if (s.width >= 2500) {
                    sixteenByNineCompatibleFullSizes.add(s);
                }
            } else if (Math.abs(viewportAspectRatio - (4.0 / 3.0)) < CameraHelper.ASPECT_RATIO_TOLERANCE) {
                if (s.width >= 2500) {
                    fourByThreeCompatibleFullSizes.add(s);
                }
            }
        }
        Camera.Size previewSize;
        Camera.Size fullSize;
        // 16:9 is preferred. Both a preview and a full size must exist in the same bucket, so that
        // the pair shares an aspect ratio.
        if (sixteenByNineCompatiblePreviewSizes.size() > 0 && sixteenByNineCompatibleFullSizes.size() > 0) {
            previewSize = detectIdealPreviewSize(sixteenByNineCompatiblePreviewSizes, FOURF_PREVIEW_OPTIMUM_WIDTH, FOURF_PREVIEW_OPTIMUM_HEIGHT);
            fullSize = CameraHelper.determineCameraResolutionCamera1(sixteenByNineCompatibleFullSizes, 16.0 / 9.0);
        } else if (fourByThreeCompatiblePreviewSizes.size() > 0 && fourByThreeCompatibleFullSizes.size() > 0) {
            // 960x1280 is a 4:3 target, with a long/short ratio of 1.3333 and a short side of 960.
            previewSize = detectIdealPreviewSize(fourByThreeCompatiblePreviewSizes, FOURF_PREVIEW_OPTIMUM_WIDTH_FOUR_BY_THREE, FOURF_PREVIEW_OPTIMUM_HEIGHT);
            fullSize = CameraHelper.determineCameraResolutionCamera1(fourByThreeCompatibleFullSizes, 4.0 / 3.0);
        } else {
            Log.d(LOG_TAG, "Could not find matching preview and full size resolutions that met requirements");
            // In this fallback the preview and full sizes may differ in ratio. The full size is
            // requested as 16:9, and if none matches, determineCameraResolution returns the
            // largest area of any ratio.
            previewSize = detectIdealPreviewSize(previewSizes, FOURF_PREVIEW_OPTIMUM_WIDTH, FOURF_PREVIEW_OPTIMUM_HEIGHT);
            fullSize = CameraHelper.determineCameraResolutionCamera1(fullSizes, 16.0 / 9.0);
        }
        return Pair.create(previewSize, fullSize);
    }

    /**
     * Detect ideal preview size
     *
     * @param sizes  - Sizes supported by the camera
     * @param width  - the target width
     * @param height - the target height
     * @return Ideal preview size
     */
    public static Camera.Size detectIdealPreviewSize(List<Camera.Size> sizes, int width, int height) {
        final float ASPECT_TOLERANCE = 0.001f;
        // Ratios are long side over short side, so the choice ignores orientation. A target of
        // 720x1280 gives 1.7778 with a short side of 720, so 1280x720 (diff 0) beats 1920x1080
        // (diff 360).
        double targetRatio = getLongSideShortSideRatio(width, height);
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        double screenShortSide = getShortSize(width, height);

        for (Camera.Size size : sizes) {
            double ratio = getLongSideShortSideRatio(size.width, size.height);
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            double shortSideDiff = Math.abs(getShortSize(size.width, size.height) - screenShortSide);
            // Strict < keeps the first of several sizes with equal distance.
            if (shortSideDiff < minDiff) {
                optimalSize = size;
                minDiff = shortSideDiff;
            }
        }

        // No size matched the ratio, so the nearest short side of any ratio is taken. An empty
        // list returns null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double shortSideDiff = Math.abs(getShortSize(size.width, size.height) - screenShortSide);
                if (shortSideDiff < minDiff) {
                    optimalSize = size;
                    minDiff = shortSideDiff;
                }
            }
        }
        return optimalSize;
    }

    public static double getLongSideShortSideRatio(int width, int height) {
        return width > height ? (double) width / height : (double) height / width;
    }

    public static double getShortSize(int width, int height) {
        return width < height ? width : height;
    }

    /**
     * Called mainly when flipping from rotations of 0/180 to 90/270 degrees
     * so that certain features (i.e. ROI) coordinates are correct
     *
     * @param rawRotation - the coordinates which are asymmetric origins between portrait/landscape
     * @return the coordinate rect with asymmetric origins corrected
     */
    public static RectF deltaRect(RectF rawRotation) {
        // Reorders the edges so left <= right and top <= bottom. Rotation can swap them, and an
        // inverted rect would have negative width.
        return new RectF(Math.min(rawRotation.left, rawRotation.right),
                Math.min(rawRotation.top, rawRotation.bottom),
                Math.max(rawRotation.right, rawRotation.left),
                Math.max(rawRotation.bottom, rawRotation.top));
    }

    /**
     * Helper for translating from normalized camera rects to normalized user screen rects
     * with respect to display orientation
     *
     * @param toRotate The normalized (e.g. 0.0f to 1.0f) rect to rotate
     * @param rotation The degrees to rotate the rect
     * @return The new rotated rect
     */
    public static RectF rotateNormalizedRect(RectF toRotate, int rotation) {
        switch (rotation) {
            case 90:
                // A 90 degree turn swaps and mirrors the edges: (0.1, 0.2, 0.3, 0.4) becomes (0.2,
                // 0.9, 0.4, 0.7), and deltaRect reorders that to (0.2, 0.7, 0.4, 0.9).
                return deltaRect(new RectF(toRotate.top, 1.0f - toRotate.left, toRotate.bottom, 1.0f - toRotate.right));
            case 180:
                return new RectF(1.0f - toRotate.right, 1.0f - toRotate.bottom, 1.0f - toRotate.left, 1.0f - toRotate.top);
            case 270:
                return new RectF(1.0f - toRotate.bottom, toRotate.left, 1.0f - toRotate.top, toRotate.right);
            // 0 and any value other than 90, 180 or 270 return the same instance, unrotated.
            default:
                return toRotate;
        }
    }

    /**
     * @param camera - the camera that we want to know about
     * @return True if the camera is in fixed or infinity focus mode.
     */
    public static boolean isFixedFocusMode(Camera camera) {
        String focusMode = camera.getParameters().getFocusMode();
        return Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode) ||
                Camera.Parameters.FOCUS_MODE_INFINITY.equals(focusMode);
    }

    /**
     * Calculates the horizontal view angle of the current preview, taking the preview aspect
     * ratio and the current zoom into account.
     *
     * @param camera - the camera that we want to know about
     * @return the current horizontal view angle in degrees
     */
    public static double getCurrentHorizontalViewAngle(Camera camera) {
        Camera.Parameters p = camera.getParameters();
        // With no zoom ratios reported, 100 (1x) is used.
        int zoom = (p.getZoomRatios() == null) ? 100 : p.getZoomRatios().get(p.getZoom());
        Camera.Size sz = p.getPreviewSize();
        double imageAspect = (double) sz.width / (double) sz.height;
        double horizontalViewAngle = p.getHorizontalViewAngle();
        double verticalViewAngle = p.getVerticalViewAngle();
        // Swaps the angles so the horizontal one is always the larger, whatever orientation the
        // driver reports them in.
        if (horizontalViewAngle < verticalViewAngle) {
            horizontalViewAngle = p.getVerticalViewAngle();
            verticalViewAngle = p.getHorizontalViewAngle();
        }
        double halfHorizontalViewAngle = Math.toRadians(horizontalViewAngle / 2.0);
        double halfVerticalViewAngle = Math.toRadians(verticalViewAngle / 2.0);
        double sensorAspectRatio = Math.tan(halfHorizontalViewAngle) / Math.tan(halfVerticalViewAngle);

        // When the sensor is wider than the preview, derive the horizontal angle from the vertical one
        double thetaH;
        double thetaV = Math.toRadians(verticalViewAngle);
        if (sensorAspectRatio > imageAspect) {
            // The sensor is wider than the preview, so the preview crops the sides. The horizontal
            // angle is rebuilt from the vertical one and the preview aspect, using tan(h/2) =
            // aspect * tan(v/2).
            thetaH = 2 * Math.atan((imageAspect * Math.tan(thetaV / 2)));
        } else {
            thetaH = Math.toRadians(horizontalViewAngle);
        }

        // Scale by the zoom ratio (100 means no zoom)
        thetaH = 2 * Math.atan(100.0 * Math.tan(thetaH / 2) / zoom);
        Log.d(LOG_TAG, "getCurrHorzViewAngle, api H fov: " + horizontalViewAngle + ",api V fov: " + verticalViewAngle + ", calc: " + Math.toDegrees(thetaH));
        Log.d(LOG_TAG, "prev size: " + sz.width + "x" + sz.height + ", zoom: " + zoom);

        return Math.toDegrees(thetaH);
    }

    /**
     * Switches torch to on or on to torch, depending on previous torch state
     *
     * @param camera the camera to set the flash mode on
     * @return boolean whether or not the switch occurred
     */
    public static boolean switchFlashMode(Camera camera) throws RuntimeException {
        // Set the flash mode on the camera - requires permissions
        boolean hasSwitched = false;
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // If flashModes is null then this device does not have any flash lights -
        // don't set anything
        if (flashModes != null) {
            // Only toggles between TORCH and ON, and only if the other mode is supported. From OFF
            // or AUTO nothing changes and false is returned.
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                setCameraToFlashModeOn(camera);
                hasSwitched = true;
            } else if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                setCameraToTorchMode(camera);
                hasSwitched = true;
            }
        }
        return hasSwitched;
    }

    /**
     * Set the Flash Mode of a given camera to OFF
     *
     * @param camera the camera to set the flash mode OFF
     */
    public static void setCameraToFlashModeOff(Camera camera) throws RuntimeException {
        // Set the flash mode OFF on the camera
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // If flashModes is null then this device does not have any flash lights -
        // don't set anything
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            Log.d(LOG_TAG, "Set FLASH_MODE_OFF");
        }
    }

    /**
     * Set the Focus Mode of a given camera to AUTO
     *
     * @param camera the camera to set the focus mode AUTO
     */
    public static void setCameraToAutoFocus(Camera camera) throws RuntimeException {
        // Set the focus mode AUTO on the camera
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // If focusModes is null then don't set anything
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            Log.d(LOG_TAG, "Set FOCUS_MODE_AUTO");
        }
    }

    /**
     * Set the Flash Mode of a given camera to TORCH
     *
     * @param camera the camera to set the flash mode on
     */
    public static void setCameraToTorchMode(Camera camera) throws RuntimeException {
        // Set the flash mode on the camera - requires permissions
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // If flashModes is null then this device does not have any flash lights -
        // don't set anything
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            Log.d(LOG_TAG, "Set FLASH_MODE_TORCH");
        }
    }

    /**
     * Set the Focus Mode of a given camera to Macro Mode if exists, if not then Auto Mode
     *
     * @param camera the camera to set the focus mode on
     */
    public static void setCameraToMacroMode(Camera camera) throws RuntimeException {
        // Set the focus mode on the camera
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFocusModes();
        // If the supported focus modes are null then don't set anything
        if (flashModes != null) {
            if (flashModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                camera.setParameters(parameters);
                Log.d(LOG_TAG, "Set FOCUS_MODE_MACRO");
            } else {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                Log.d(LOG_TAG, "Set FOCUS_MODE_AUTO");
            }
        }
    }

    /**
     * Set the Flash Mode of a given camera to ON
     *
     * @param camera the camera to set the flash mode on
     */
    public static void setCameraToFlashModeOn(Camera camera) throws RuntimeException {
        // Set the flash mode on the camera - requires permissions
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // If flashModes is null then this device does not have any flash lights -
        // don't set anything
        if (flashModes != null) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                Log.d(LOG_TAG, "Set FLASH_MODE_ON");
                camera.setParameters(parameters);
            } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                camera.setParameters(parameters);
                Log.d(LOG_TAG, "Set FLASH_MODE_AUTO");
            }
        }
    }

    /**
     * Utility method for interrogating supported params before forcing a set
     * operation; the value is only set if the key exists and the value is listed
     * among the possible values
     */
    public static void setHiddenParameter(Camera.Parameters params, String values_key, String key, String value) {
        // The key must already be present in params. Values are matched exactly after splitting on
        // commas, with no trimming, so a list written "a, b" does not match "b".
        if (params.get(key) == null)
            return;
        String possible_values_str = params.get(values_key);
        if (possible_values_str == null)
            return;
        String[] possible_values = possible_values_str.split(",");
        for (String possible : possible_values) {
            if (possible.equals(value)) {
                // Only params is changed; the caller must apply it with setParameters.
                params.set(key, value);
                return;
            }
        }
    }

    /**
     * Extract the best way to determine how to correct camera orientation
     */
    public static int getCorrectCameraOrientation(int displayRotation, Camera.CameraInfo cameraInfo) {
        int degrees = 0;
        // Each display rotation maps to a 90 degree offset from itself, so ROTATION_0 becomes 90.
        // An unknown rotation leaves degrees at 0.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 180;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                degrees = 0;
                break;
            default:
                break;
        }

        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 at ROTATION_0 gives (270 + 90) % 360 =
            // 0, then (360 - 0) % 360 = 0. The second step undoes the front preview's mirroring.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the result non-negative. A back camera with orientation 90 at
            // ROTATION_0 gives 0.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    private static SensorManager sensorManager;
    private static float initialLuxReading = -2;
    private static float lightLevelThreshold = 10;

    /**
     * Registers a SensorEventListener that records the first light sensor reading
     *
     * @param controllingContext the context used to obtain the sensor service
     */
    public static void setUpLuxSensor(Context controllingContext) {
        // -2 marks that no reading has been recorded yet
        initialLuxReading = -2;

        // Setup sensor manager for getting light levels
        sensorManager = (SensorManager) controllingContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if (lightSensor == null) {
            Log.d(LOG_TAG, "Light sensor not found");
        } else {
            float max = lightSensor.getMaximumRange();
            Log.d(LOG_TAG, "Max Reading(Lux): " + String.valueOf(max));
            sensorManager.registerListener(lightSensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private static SensorEventListener lightSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

                // -2 means no reading has been recorded yet. Only the first light event is stored,
                // and setUpLuxSensor resets this to take a new first reading.
                if (initialLuxReading < -1) {
                    // Record the initial reading of the sensor
                    initialLuxReading = event.values[0];
                    Log.d(LOG_TAG, "Current Lux Reading: " + initialLuxReading);
                }

                // Only record initial instance of lux reading, and stop
                sensorManager.unregisterListener(lightSensorEventListener);
            }
        }
    };

    /**
     * @return true if above light threshold
     */
    public static boolean isAboveLightThreshold() {
        // IF light sensor not found in the device OR no change in ambient lightness detected then
        // initialLuxReading will still be set to -2 and we always return true
        return initialLuxReading < -1 ? true : initialLuxReading >= lightLevelThreshold;
    }

    public static void setIsCamera2(boolean isCam2) {
        isCamera2 = isCam2;
    }

    public static boolean isCamera2() {
        return isCamera2;
    }

    /**
     * Sets the focus and metering areas of the camera to the first ROI
     *
     * @param params               - Hot camera parameters
     * @param rois                 - Normalized rects, a ROI per finger
     * @param cameraSourceRotation - the camera rotation to aid in calculations (regardless of anything else)
     * @return True If a change was made to the camera parameters
     */
    public static boolean setFocusAndMeteringArea(Camera.Parameters params, RectF[] rois, int cameraSourceRotation) {
        boolean dirty = false;

        if (rois == null || rois.length <= 0) {
            return dirty;
        }
        int supportedFocusAreas = params.getMaxNumFocusAreas();
        List<Camera.Area> areaOfInterest = new ArrayList<>();

        // normalize the rect AND rotate as necessary
        RectF focusRequest = deltaRect(rotateNormalizedRect(rois[0], cameraSourceRotation));
        Log.d(LOG_TAG, "Focus request: " + focusRequest);
        // map the normalized rect to the camera area range of -1000 to 1000
        Rect aoiTranslation = new Rect((int) (focusRequest.left * 2000) - 1000, (int) (focusRequest.top * 2000) - 1000, (int) (focusRequest.right * 2000) - 1000, (int) (focusRequest.bottom * 2000) - 1000);
        // The same single-area list, with weight 1, is used for both focus and metering. params is
        // only modified here; the caller must pass it to setParameters.
        areaOfInterest.add(new Camera.Area(aoiTranslation, 1));
        Log.d(LOG_TAG, "Area of interest translation: " + aoiTranslation.flattenToString());
        if (supportedFocusAreas > 0) {
            params.setFocusAreas(areaOfInterest);
            dirty = true;
            Log.d(LOG_TAG, "Focus support: supportedFocusAreas=" + supportedFocusAreas);
        }
        int supportedMeteringAreas = params.getMaxNumMeteringAreas();
        if (supportedMeteringAreas > 0) {
            params.setMeteringAreas(areaOfInterest);
            dirty = true;
            Log.d(LOG_TAG, "Focus support: supportedMeteringAreas=" + supportedMeteringAreas);
        }
        Log.d(LOG_TAG, "Focus/metering set to: focus=" + (supportedFocusAreas > 0) + ", metering " + (supportedMeteringAreas > 0) + " :" + aoiTranslation.flattenToString());
        return dirty;
    }

    /**
     * Computes the camera orientation correction for 4F from the current display rotation
     *
     * @param cameraInfo
     * @param context
     * @return The corrected camera orientation for 4F
     */
    public static int get4FCameraOrientation(Camera.CameraInfo cameraInfo, Context context) {
        WindowManager windowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        // Reads the display rotation at call time, so the result follows the current screen
        // orientation.
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        int cameraRotationCorrection = CameraHelper.getCorrectCameraOrientation(displayRotation, cameraInfo);
        return cameraRotationCorrection;
    }

    public static final int LOWLUX = 0;
    public static final int HIGHLUX = 1;
    public static final int DEFAULT_LUX_LOWHIGH_EDGE = 1000;

    /**
     * @param sensedLux
     * @param luxThreshold
     * @return LOWLUX (0) or HIGHLUX (1) based on edge threshold
     */
    public static int detectLux(float sensedLux, int luxThreshold) {
        // -1 is this method's "not detected" marker; it differs from the -2 used by
        // initialLuxReading. A value equal to the threshold, such as 1000, is HIGHLUX.
        if (sensedLux == -1) { // Lux was not detected.
            Log.d(LOG_TAG, "Ambient luminosity not detected, asuming HIGH.");
            return HIGHLUX;
        } else { // Lux was detected, check low or high lux and adjust accordingly
            if (sensedLux < luxThreshold) {
                Log.d(LOG_TAG, "Ambient luminosity detected: LOW.");
                return LOWLUX;
            }
            Log.d(LOG_TAG, "Ambient luminosity detected: HIGH.");
            return HIGHLUX;
        }
    }

    /**
     * @param sensedLux
     * @return LOWLUX (0) or HIGHLUX (1) based on default edge threshold above
     */
    public static int detectLux(float sensedLux) {
        return detectLux(sensedLux, DEFAULT_LUX_LOWHIGH_EDGE);
    }

    private final static int DEFAULT_VIBRATE_TIME = 300;
    private static MediaActionSound shutterSound;

    public static void enforceCameraPolicy(Context context, CameraSamplingPolicy cameraPolicy, ImageView ivFlashAnimation) {
        // Vibration and the flash animation only run when the shutter sound is enabled.
        if (cameraPolicy.useShutterSound()) {
            if (shutterSound == null) {
                shutterSound = new MediaActionSound();
            }
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
            if (cameraPolicy.useVibration()) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(DEFAULT_VIBRATE_TIME);
            }
            if (cameraPolicy.useFlashAnim()) {
                // Play a simple animation for visual feedback that we are in the process of capturing a photo
                if (ivFlashAnimation != null) {
                    AnimationHelper.startCameraFlashAnimation(context, ivFlashAnimation);
                }
            }
        }
    }

    //interrogation fields and methods for device eligibility - a capability sniffer
    private static String failReason = "";

    public static boolean isBackCameraValid() {
        boolean result = false;

        if (isBackCameraAvailable()) {
            Camera camera;
            try {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            } catch (Exception e) {
                failReason = "Could not open the device camera for TouchlessID";
                return false;
            }
            // The camera is stopped and released below on every path after a successful open;
            // returning early between open and release would leave it held.
            Camera.Parameters parameters = camera.getParameters();
            boolean largeEnoughPictureWidth = isLargeEnoughPictureWidth(parameters);
            boolean correctFlashModesContained = isCorrectFlashModesContained(parameters);
            // Both checks run before they are combined, so when both fail, failReason holds the
            // flash-mode message, because that check runs last.
            result = largeEnoughPictureWidth && correctFlashModesContained;
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        return result;
    }

    private static boolean isBackCameraAvailable() {
        boolean retval = false;
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                retval = true;
                break;
            }
        }
        if (!retval) {
            failReason = "The device has no back Camera which is required for TouchlessID";
        }
        return retval;
    }

    /**
     * Describes the device capabilities as a JSON string
     *
     * @param context unused
     * @return A string representing the capabilities
     */
    static String getDeviceCapabilities(Context context) {
        Map<String, Object> capabilities = new HashMap<>();
        capabilities.put("distance_from_focus", false);
        capabilities.put("led_illumination", true);
        capabilities.put("manual_focus", false);
        return IBiometricFormats.TemplateFormat.MaptoJsonString(capabilities);
    }

    private static boolean isCorrectFlashModesContained(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        boolean torchModeSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        boolean flashModeSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
        boolean retVal = torchModeSupported && flashModeSupported;
        if (!retVal) {
            failReason = "The device's camera does not support torch mode and/or flash mode which is required for TouchlessID";
        }
        return retVal;
    }

    private static boolean isLargeEnoughPictureWidth(Camera.Parameters parameters) {
        boolean retval = false;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size currentSize = sizes.get(i);
            // Needs at least one picture width strictly above 2500.
            if (currentSize.width > MINIMUM_WIDTH) {
                retval = true;
            }
        }
        if (!retval) {
            failReason = "The device's camera resolution is not large enough for TouchlessID";
        }
        return retval;
    }

    /**
     * Retrieves the JPEG orientation from the sensor orientation.
     *
     * @param rotation          The screen rotation (not used in the calculation).
     * @param sensorOrientation The camera sensor orientation.
     * @return The JPEG orientation (one of 0, 90, 180 and 270)
     */
    public static int getJPEGOrientation(int rotation, int sensorOrientation) {
        if (ORIENTATIONS.size() < 1) {
            initOrientations();
        }
        // The result depends only on sensorOrientation: 90 gives 0 and 270 gives 180.
        return (sensorOrientation + 270) % 360;
    }

    private static void initOrientations() {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
