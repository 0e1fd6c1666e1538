/*
 * Builds finger-placement guide images through the native FourF wrapper, caches them as PNG files
 * in an app-private folder, and shows the chosen one in an ImageView. setHandGuide is the entry
 * point: it calls generateDynamicGuides for one or more finger targets, picks the file for the
 * requested mode and passes it to setupGuide, which decodes it and swaps it into the view on the
 * UI thread. Every file name is built by getGuideFilePath from the static design, so
 * setGuideDesign should run before guides are generated or their paths are queried. The static
 * guideImg and digit_guide_ROI are shared by all callers.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.drateria.sdk.fourfexport.FourFExportInterface;
import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;

import java.io.File;

public class HandGuideHelper {
    public final static String LOG_TAG = HandGuideHelper.class.toString();

    /**
     * Fixed first part of every cached file name, placed before the design and the guide name.
     */
    private final static String prefix = "g19";

    private final static String DYNAMIC_GUIDE_NAME = "dynamic_guide.png";
    private final static String DYNAMIC_GUIDE_NAME_INDEX_CENTRE = "dynamic_guide_index.png";
    private final static String DYNAMIC_GUIDE_NAME_LITTLE_CENTRE = "dynamic_guide_little.png";
    private final static String STEREO_GUIDE_NAME = "stereo_guide.png";
    private final static String STEREO_GUIDE_NAME_INDEX = "stereo_guide_index.png";
    private final static String STEREO_GUIDE_NAME_LITTLE = "stereo_guide_little.png";

    private final static String DYNAMIC_GUIDE_NAME_THUMB = "dynamic_guide_thumb.png";
    private final static String THUMB_FINDER_MASK_NAME = "thumb_guide_low_resolution.png";

    private final static String DYNAMIC_GUIDE_NAME_INDIVIDUAL_FINGER = "dynamic_guide_indiviudal_finger.png";
    private final static String INDIVIDUAL_FINGER_FINDER_MASK_NAME = "individual_finger_guide_low_resolution.png";

    // Region of interest for thumbs and individual fingers
    public static float[] digit_guide_ROI;

    /**
     * When true, fileExists deletes a found file and reports it missing so the guide is rebuilt;
     * while false, any file already on disk is reused.
     */
    private final static boolean FORCE_GENERATION = false;
    /**
     * Current design; it feeds both the file names and the design code passed to the native
     * generator, so guides for different designs are kept in separate files.
     */
    private static FourFExportInterface.GuideDesign design = FourFExportInterface.GuideDesign.FINGERS_DARK;
    /**
     * Bitmap currently shown by setupGuide, kept so it can be recycled once the next one replaces
     * it.
     */
    private static Bitmap guideImg;

    public static void setGuideDesign(FourFExportInterface.GuideDesign des) {
        design = des;
    }

    /**
     * Returns <filesDir>/guide_images, creating the folder first if it is not yet a directory;
     * every guide path and clearGuides build on this folder.
     */
    public static String geGuideStorageFolder(Context context) {
        String rootDir = context.getFilesDir().getAbsolutePath();
        File dir = new File(rootDir + File.separator + "guide_images");
        if (!dir.isDirectory())
            dir.mkdir();
        return dir.getAbsolutePath();
    }

    /**
     * Example: with guide_name dynamic_guide_index.png the result is
     * <filesDir>/guide_images/g19_<design>_dynamic_guide_index.png, where <design> is
     * design.toString().
     */
    private static String getGuideFilePath(Context context, String guide_name) {
        return geGuideStorageFolder(context) + File.separator + prefix + "_" + design.toString() + "_" + guide_name;
    }

    /**
     * Tells generateDynamicGuides whether a guide can be reused: false means the caller must
     * generate and write the file.
     */
    private static boolean fileExists(String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            // Under forced generation the file is reported absent only if the delete succeeds; a
            // failed delete leaves it counted as present.
            if (FORCE_GENERATION)
                return !f.delete();
            else
                return true;
        }
        return false;
    }

    public static String getThumbFinderMaskPath(Context context) {
        return getGuideFilePath(context, THUMB_FINDER_MASK_NAME);
    }

    public static String getIndividualFingerFinderMaskPath(Context context) {
        return getGuideFilePath(context, INDIVIDUAL_FINGER_FINDER_MASK_NAME);
    }

    public static String getThumbDynamicGuidePath(Context context) {
        return getGuideFilePath(context, DYNAMIC_GUIDE_NAME_THUMB);
    }

    public static String getIndividualFingerDynamicPath(Context context) {
        return getGuideFilePath(context, DYNAMIC_GUIDE_NAME_INDIVIDUAL_FINGER);
    }

    // Generates the dynamic and stereo guide images for the given optimise mode, or the digit guide
    // and its finder mask for the thumb and individual finger modes. Existing guide files are reused.
    private static boolean generateDynamicGuides(Context context, float cameraFOV, float screenRatio, float handDistanceInCm, FourFExportInterface.OptimiseMode optimiseMode) {
        boolean imageSavedSuccessfully;
        // Thumb and individual finger modes do not consult fileExists: the native call runs on
        // every call, receives both the guide path and the finder-mask path, and replaces
        // digit_guide_ROI; success is judged only by the returned array holding four values.
        if (optimiseMode == FourFExportInterface.OptimiseMode.THUMB || optimiseMode == FourFExportInterface.OptimiseMode.INDIVIDUAL_FINGER) {
            if (optimiseMode == FourFExportInterface.OptimiseMode.THUMB)
            {
                // The last argument to makeIndividualFingerGuide is true here and false in the
                // individual finger branch; otherwise the two branches differ only in file names
                // and log text.
                String dynamicGuidePath = getGuideFilePath(context, DYNAMIC_GUIDE_NAME_THUMB);
                String thumbFinderMaskPath = getGuideFilePath(context, THUMB_FINDER_MASK_NAME);
                // Following method is both making the guide as well as finding the main tracking ROI.
                digit_guide_ROI = FourFIntegrationWrapper.makeIndividualFingerGuide(cameraFOV, screenRatio, handDistanceInCm, dynamicGuidePath, thumbFinderMaskPath, true);
                if (digit_guide_ROI.length == 4) {
                    return true;
                }
                else {
                    Log.e(LOG_TAG, "Thumb lib dynamic guide generation failed");
                    return false;
                }
            }
            else if(optimiseMode == FourFExportInterface.OptimiseMode.INDIVIDUAL_FINGER)
            {
                String dynamicGuidePath = getGuideFilePath(context, DYNAMIC_GUIDE_NAME_INDIVIDUAL_FINGER);
                String individualFingerFinderMaskPath = getGuideFilePath(context, INDIVIDUAL_FINGER_FINDER_MASK_NAME);
                // Following method is both making the guide as well as finding the main tracking ROI.
                digit_guide_ROI = FourFIntegrationWrapper.makeIndividualFingerGuide(cameraFOV, screenRatio, handDistanceInCm, dynamicGuidePath, individualFingerFinderMaskPath, false);
                if (digit_guide_ROI.length == 4) {
                    return true;
                }
                else {
                    Log.e(LOG_TAG, "Individual finger dynamic guide generation failed");
                    return false;
                }
            }
        }

        // For the four-finger modes the guide name, stereo guide name and finger target are chosen
        // together; NONE targets the middle and ring fingers.
        String guideName = "";
        String stereo_guideName = "";
        FourFIntegrationWrapper.FingerTarget fingerTarget = FourFIntegrationWrapper.FingerTarget.INVALID;
        switch (optimiseMode) {
            case NONE:
                guideName = DYNAMIC_GUIDE_NAME;
                stereo_guideName = STEREO_GUIDE_NAME;
                fingerTarget = FourFIntegrationWrapper.FingerTarget.MIDDLE_RING;
                break;
            case INDEX_MIDDLE:
                guideName = DYNAMIC_GUIDE_NAME_INDEX_CENTRE;
                stereo_guideName = STEREO_GUIDE_NAME_INDEX;
                fingerTarget = FourFIntegrationWrapper.FingerTarget.INDEX_MIDDLE;
                break;
            case RING_LITTLE:
                guideName = DYNAMIC_GUIDE_NAME_LITTLE_CENTRE;
                stereo_guideName = STEREO_GUIDE_NAME_LITTLE;
                fingerTarget = FourFIntegrationWrapper.FingerTarget.RING_LITTLE;
                break;
            // The branch above has already returned for these modes, so these cases only complete
            // the switch.
            case THUMB:
                return true;
            case INDIVIDUAL_FINGER:
                return true;
        }

        String dynamicGuidePath = getGuideFilePath(context, guideName);
        // Each guide is generated only when fileExists reports it absent, and the file name does
        // not include cameraFOV, screenRatio or handDistanceInCm, so changing those values does
        // not rebuild an existing file unless clearGuides runs first.
        if (!fileExists(dynamicGuidePath)) {
            // The plain guide uses HorizontalLivenessState NONE; enums travel to the native side
            // as ordinals, so reordering FingerTarget or HorizontalLivenessState changes what the
            // native code receives.
            imageSavedSuccessfully = FourFIntegrationWrapper.generateDefaultGuideTargetedToFile(design.getCode(), cameraFOV, screenRatio, handDistanceInCm, fingerTarget.ordinal(), FourFIntegrationWrapper.HorizontalLivenessState.NONE.ordinal(), dynamicGuidePath);
            if (!imageSavedSuccessfully) {
                Log.e(LOG_TAG, "4F lib dynamic guide generation failed");
                return false;
            }
        }

        // Stereo guide
        String defaultStereoGuidePath = getGuideFilePath(context, stereo_guideName);
        if (!fileExists(defaultStereoGuidePath)) {
            // The stereo guide is the same target rendered with HorizontalLivenessState RIGHT; a
            // failure here returns false even though the plain guide was already written.
            imageSavedSuccessfully = FourFIntegrationWrapper.generateDefaultGuideTargetedToFile(design.getCode(), cameraFOV, screenRatio, handDistanceInCm, fingerTarget.ordinal(), FourFIntegrationWrapper.HorizontalLivenessState.RIGHT.ordinal(), defaultStereoGuidePath);
            if (!imageSavedSuccessfully) {
                Log.e(LOG_TAG, "Native default stereo guide generation failed");
                return false;
            }
        }
        return true;
    }

    // Generate the various configurations of the dynamic guides that we need
    public static boolean setHandGuide(Activity activity, float cameraFOV, float screenRatio, float handDistanceInCm, final ImageView iv_imgFingerHint, FourFExportInterface.OptimiseMode optimiseMode) {

        boolean imageSavedSuccessfully;
        // Thumb and individual finger modes build only their own guide; every other mode builds
        // the NONE, RING_LITTLE and INDEX_MIDDLE guides, chained with && so the first failure
        // skips the rest and the result is false.
        if (optimiseMode == FourFExportInterface.OptimiseMode.THUMB)
        {
            imageSavedSuccessfully = generateDynamicGuides(activity , cameraFOV, screenRatio, handDistanceInCm, FourFExportInterface.OptimiseMode.THUMB);
        }
        else if(optimiseMode == FourFExportInterface.OptimiseMode.INDIVIDUAL_FINGER)
        {
            imageSavedSuccessfully = generateDynamicGuides(activity , cameraFOV, screenRatio, handDistanceInCm, FourFExportInterface.OptimiseMode.INDIVIDUAL_FINGER);
        }
        else
        {
        // Save the dynamic guides for each finger target
            imageSavedSuccessfully = generateDynamicGuides(activity , cameraFOV, screenRatio, handDistanceInCm, FourFExportInterface.OptimiseMode.NONE) &&
                    generateDynamicGuides(activity , cameraFOV, screenRatio, handDistanceInCm, FourFExportInterface.OptimiseMode.RING_LITTLE) &&
                    generateDynamicGuides(activity , cameraFOV, screenRatio, handDistanceInCm, FourFExportInterface.OptimiseMode.INDEX_MIDDLE);
        }

        // Selects which generated file to display; the stereo guides are written to disk but not
        // shown here.
        String guide_name = "";
        // Stays false, so setupGuide always decodes and displays the selected file.
        boolean stereo_mode = false;
        switch (optimiseMode) {
            case NONE:
                guide_name = DYNAMIC_GUIDE_NAME;
                break;
            case INDEX_MIDDLE:
                guide_name = DYNAMIC_GUIDE_NAME_INDEX_CENTRE;
                break;
            case RING_LITTLE:
                guide_name = DYNAMIC_GUIDE_NAME_LITTLE_CENTRE;
                break;
            case THUMB:
                guide_name = DYNAMIC_GUIDE_NAME_THUMB;
                break;
            case INDIVIDUAL_FINGER:
                guide_name = DYNAMIC_GUIDE_NAME_INDIVIDUAL_FINGER;
                break;
        }

        // When generation fails nothing is decoded and the view keeps its previous image.
        if (imageSavedSuccessfully) {
            String defaultGuidePath = getGuideFilePath(activity, guide_name);
            return setupGuide(activity, iv_imgFingerHint, defaultGuidePath, stereo_mode);
        }
        else
        {
            Log.e(LOG_TAG, "Dynamic guides could not be generated");
            return false;
        }
    }


    /**
     * Forwards to the native library with the current design code and the same camera and distance
     * inputs used to build the guides.
     */
    public static float queryGuideHeightAsFraction(float cameraFOV, float screenRatio, float handDistanceInCm) {
        return FourFIntegrationWrapper.queryGuideHeightAsFraction(design.getCode(), cameraFOV, screenRatio, handDistanceInCm);
    }

    /**
     * Returns false only when the file cannot be decoded; true means the decode worked and the
     * view update was posted, not that it has run yet.
     */
    private static boolean setupGuide(final Activity activity, final ImageView imageView, String filePath, boolean roi) {

        // Only setup guide img for fingerprints
        if(roi)
        {
            // With roi set nothing is decoded or displayed and the call still reports success.
            return true;
        }

        // Only one guide bitmap is held at a time. The previous one is recycled on the UI thread
        // once the view shows the new one, and is kept if decoding fails.
        final Bitmap oldImg = guideImg;
        // Decoding runs on the calling thread; only the view update is posted to the UI thread.
        final Bitmap newImg = BitmapFactory.decodeFile(filePath);
        if (newImg != null) {
            guideImg = newImg;
            Log.d(LOG_TAG, "Loaded guide: " + filePath);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stuff that updates the UI
                    imageView.setImageBitmap(newImg);
                    // The old bitmap is recycled only after the view points at the new one, so the
                    // view is not left drawing a recycled bitmap; the identity check stops the
                    // bitmap just set from being recycled.
                    if (oldImg != null && oldImg != newImg)
                        oldImg.recycle();
                }
            });
        } else {
            Log.e(LOG_TAG, "Error opening " + filePath + " image!");
            return false;
        }
        return true;
    }

    /**
     * Deletes every file in the guide folder, for all designs, so the next setHandGuide
     * regenerates the guides from the current parameters; the folder itself stays.
     */
    public static void clearGuides(Context context) {
        String guideImagesPath = geGuideStorageFolder(context);
        File dir = new File(guideImagesPath);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }
}
