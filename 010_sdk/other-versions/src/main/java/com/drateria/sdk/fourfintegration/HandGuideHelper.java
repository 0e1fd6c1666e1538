/*
 * Builds hand-placement guide images on app-private storage and shows them in an ImageView.
 * setHandGuide calls generateDynamicGuides, which asks FourFIntegrationWrapper to render PNGs for
 * the requested optimise mode. It then calls setupGuide, which decodes the chosen file and posts
 * it to the UI thread. Every file path combines the guides folder, a fixed prefix, the current
 * design and a guide name, so the design must stay the same between generating and loading. The
 * static fields design, guideImg and digit_guide_ROI are shared by all calls. clearGuides deletes
 * the cached files so the next setHandGuide renders them again.
 */
package com.drateria.sdk.fourfintegration;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.drateria.sdk.fourf.FourFInterface;

import java.io.File;

public class HandGuideHelper
{
    /**
     * Class.toString() yields "class " followed by the fully qualified name, so every log tag
     * carries that prefix.
     */
    public static final String LOG_TAG = HandGuideHelper.class.toString();

    /**
     * Put first in every guide file name, before the design name.
     */
    private static final String prefix = "g19";
    private static final String DYNAMIC_GUIDE_NAME = "dynamic_guide.png";
    private static final String DYNAMIC_GUIDE_NAME_INDEX_CENTRE = "dynamic_guide_index.png";
    private static final String DYNAMIC_GUIDE_NAME_LITTLE_CENTRE = "dynamic_guide_little.png";
    // Stereo must match DYNAMIC NAME
    private static final String STEREO_GUIDE_NAME = "stereo_guide.png";
    private static final String STEREO_GUIDE_NAME_INDEX = "stereo_guide_index.png";
    private static final String STEREO_GUIDE_NAME_LITTLE = "stereo_guide_little.png";

    // Optimise for non-stereo
    private static final String DYNAMIC_GUIDE_NAME_THUMB = "dynamic_guide_thumb.png";
    private static final String THUMB_FINDER_MASK_NAME = "thumb_guide_low_resolution.png";
    private static final String DYNAMIC_GUIDE_NAME_INDIVIDUAL_FINGER = "dynamic_guide_indiviudal_finger.png";
    private static final String INDIVIDUAL_FINGER_FINDER_MASK_NAME = "individual_finger_guide_low_resolution.png";

    /**
     * When true, the finger-pair guides are rendered again on every call even if their files
     * already exist.
     */
    private static final boolean FORCE_GENERATION = false; // keep as false for production usage.

    /**
     * Null until a THUMB or INDIVIDUAL_FINGER generation stores the array returned by
     * makeIndividualFingerGuide. That generation only counts as success when the array has four
     * entries.
     */
    public static float [] digit_guide_ROI = null;

    /**
     * Used both in every guide file name and, through getCode(), as the design passed to the
     * native renderer.
     */
    private static FourFInterface.GuideDesign design = FourFInterface.GuideDesign.FINGERS_DARK;
    /**
     * Only one decoded guide is held. The previous bitmap is recycled once the next one has
     * replaced it in the view.
     */
    private static Bitmap guideImg;

    /**
     * Changing the design changes every guide path. Files rendered under the old design stay on
     * disk, and the next setHandGuide renders new ones.
     */
    public static void setGuideDesign(FourFInterface.GuideDesign des) {
        design = des;
    }

    /**
     * Returns <filesDir>/guide_images, creating the folder first if it is not a directory, so
     * callers can write into the returned path.
     */
    public static String geGuideStorageFolder(Context context)
    {
        String rootDir = context.getFilesDir().getAbsolutePath();
        File dir = new File(rootDir + File.separator + "guide_images");
        if(!dir.isDirectory()){
            dir.mkdir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Example: with guide_name "dynamic_guide.png" the result is
     * <folder>/g19_<design>_dynamic_guide.png, where <design> is design.toString().
     */
    private static String getGuideFilePath(Context context, String guide_name)
    {
        return geGuideStorageFolder(context) + File.separator + prefix + "_" +
                design.toString() + "_" + guide_name;
    }

    private static boolean fileExists(String filePath)
    {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * These four getters return the paths that THUMB and INDIVIDUAL_FINGER generation write to,
     * under the current design.
     */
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

    /**
     * Returns true when the files for the mode exist or were written. Camera and distance values
     * are forwarded to the native renderer unchanged.
     */
    private static boolean generateDynamicGuides(Context context, float cameraFOV, float screenRatio, float handDistanceInCm, FourFInterface.OptimiseMode optimiseMode)
    {
        // Thumb and individual-finger guides are rendered on every call, with no existence check.
        // The last argument is true for THUMB and false for INDIVIDUAL_FINGER.
        if ( optimiseMode == FourFInterface.OptimiseMode.THUMB ||
             optimiseMode == FourFInterface.OptimiseMode.INDIVIDUAL_FINGER )
        {
            if ( optimiseMode == FourFInterface.OptimiseMode.THUMB )
            {
                String guideFilePath = getGuideFilePath(context, DYNAMIC_GUIDE_NAME_THUMB);
                String maskFileName  = getGuideFilePath(context, THUMB_FINDER_MASK_NAME);
                digit_guide_ROI = FourFIntegrationWrapper.makeIndividualFingerGuide(cameraFOV, screenRatio, handDistanceInCm, guideFilePath, maskFileName, true);
                // Success is judged only by the returned array having four values. Any other
                // length logs an error and returns false, but digit_guide_ROI still holds that
                // array.
                if ( digit_guide_ROI.length == 4 ) {
                    return true;
                }
                else {
                    Log.e(LOG_TAG, "Thumb lib dynamic guide generation failed");
                    return false;
                }
            }
            else if ( optimiseMode == FourFInterface.OptimiseMode.INDIVIDUAL_FINGER )
            {
                String guideFilePath = getGuideFilePath(context, DYNAMIC_GUIDE_NAME_INDIVIDUAL_FINGER);
                String maskFileName  = getGuideFilePath(context, INDIVIDUAL_FINGER_FINDER_MASK_NAME);
                digit_guide_ROI = FourFIntegrationWrapper.makeIndividualFingerGuide(cameraFOV, screenRatio, handDistanceInCm, guideFilePath, maskFileName, false);
                if ( digit_guide_ROI.length == 4 ) {
                    return true;
                }
                else {
                    Log.e(LOG_TAG, "Individual finger dynamic guide generation failed");
                    return false;
                }
            }
        }

        // The remaining modes each pick a finger target and a pair of file names: one for the
        // plain guide and one for the stereo guide.
        String guideName = "";
        String stereo_guideName = "";
        FourFIntegrationWrapper.FingerTarget fingerTarget = FourFIntegrationWrapper.FingerTarget.INVALID;

        switch (optimiseMode){
            case NONE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.MIDDLE_RING;
                guideName = DYNAMIC_GUIDE_NAME;
                stereo_guideName = STEREO_GUIDE_NAME;
                break;
            case INDEX_MIDDLE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.INDEX_MIDDLE;
                guideName = DYNAMIC_GUIDE_NAME_INDEX_CENTRE;
                stereo_guideName = STEREO_GUIDE_NAME_INDEX;
                break;
            case RING_LITTLE:
                fingerTarget = FourFIntegrationWrapper.FingerTarget.RING_LITTLE;
                guideName = DYNAMIC_GUIDE_NAME_LITTLE_CENTRE;
                stereo_guideName = STEREO_GUIDE_NAME_LITTLE;
                break;
            case THUMB:
                return true; // dynamic guide creating via this mechanism not required
            case INDIVIDUAL_FINGER:
                return true; // dynamic guide creating via this mechanism not required
        }

        // create dynamic hand guide

        String dynamicGuidePath = getGuideFilePath(context, guideName);
        // A guide whose file already exists is reused. The path does not include cameraFOV,
        // screenRatio or distance, so changing those does not trigger a new render until
        // clearGuides runs or the design changes.
        if (FORCE_GENERATION || !fileExists(dynamicGuidePath)) {
            // The plain guide is rendered with horizontal liveness state NONE.
            boolean imageSavedSuccessfully = FourFIntegrationWrapper.generateDefaultGuideTargetedToFile(
                    design.getCode(),
                    cameraFOV, screenRatio, handDistanceInCm,
                    fingerTarget.ordinal(),
                    FourFIntegrationWrapper.HorizontalLivenessState.NONE.ordinal(),
                    dynamicGuidePath);
            if (!imageSavedSuccessfully) {
                Log.e(LOG_TAG, "4F lib dynamic guide generation failed");
                return false;
            }
        }

        // create it for stereo

        String defaultStereoGuidePath = getGuideFilePath(context, stereo_guideName);
        // The stereo variant uses the same parameters with liveness state RIGHT. If it fails,
        // false is returned, but the plain guide already written stays on disk and is reused next
        // time.
        if (FORCE_GENERATION || !fileExists(defaultStereoGuidePath))
        {
            boolean imageSavedSuccessfully = FourFIntegrationWrapper.generateDefaultGuideTargetedToFile(
                    design.getCode(),
                    cameraFOV, screenRatio, handDistanceInCm,
                    fingerTarget.ordinal(),
                    FourFIntegrationWrapper.HorizontalLivenessState.RIGHT.ordinal(),
                    defaultStereoGuidePath);
            if (!imageSavedSuccessfully) {
                Log.e(LOG_TAG, "Native default stereo guide generation failed");
                return false;
            }
        }

        return true;
    }

    /**
     * Generates the guides for the mode, then loads the matching file into the view. Returns false
     * if generation or decoding fails.
     */
    public static boolean setHandGuide(
            Activity activity,
            float cameraFOV,
            float screenRatio,
            float handDistanceInCm,
            final ImageView iv_imgFingerHint,
            FourFInterface.OptimiseMode optimiseMode)
    {
        boolean success = false;

        if ( optimiseMode == FourFInterface.OptimiseMode.THUMB ) {
            success = generateDynamicGuides( activity, cameraFOV, screenRatio, handDistanceInCm, FourFInterface.OptimiseMode.THUMB );
        }
        else if ( optimiseMode == FourFInterface.OptimiseMode.INDIVIDUAL_FINGER ) {
            success = generateDynamicGuides( activity, cameraFOV, screenRatio, handDistanceInCm, FourFInterface.OptimiseMode.INDIVIDUAL_FINGER );
        }
        else {
            // Any finger-pair mode renders all three pairs, and && stops at the first failure.
            // Example: INDEX_MIDDLE generates the NONE, RING_LITTLE and INDEX_MIDDLE sets, then
            // displays dynamic_guide_index.png.
            success = generateDynamicGuides(activity, cameraFOV, screenRatio, handDistanceInCm, FourFInterface.OptimiseMode.NONE)
                   && generateDynamicGuides(activity, cameraFOV, screenRatio, handDistanceInCm, FourFInterface.OptimiseMode.RING_LITTLE)
                   && generateDynamicGuides(activity, cameraFOV, screenRatio, handDistanceInCm, FourFInterface.OptimiseMode.INDEX_MIDDLE);
        }

        String guide_name = "";
        boolean isThumb = false;

        // Chooses the file to display. These names match the ones generateDynamicGuides writes for
        // each mode.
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

        // Loads the guide only when generation succeeded, and returns setupGuide's own result.
        if(success) {
            String defaultGuidePath = getGuideFilePath(activity, guide_name);
            return setupGuide( activity, iv_imgFingerHint, defaultGuidePath, isThumb );
        } else {
            Log.e(LOG_TAG, "Dynamic guides could not be generated");
            return false;
        }
    }


    /**
     * Passes the current design code to the native query. No guide file is read or written here.
     */
    public static float queryGuideHeightAsFraction(float cameraFOV, float screenRatio, float handDistanceInCm) {
        return FourFIntegrationWrapper.queryGuideHeightAsFraction(
                design.getCode(),
                cameraFOV,
                screenRatio,
                handDistanceInCm);
    }

    /**
     * Renders nothing itself, so it relies on setHandGuide having already written the files for
     * the same design. STEREO_VERT shows plain guides, and other liveness types show the
     * RIGHT-state stereo guides. For THUMB or INDIVIDUAL_FINGER, guide_name stays empty, and no
     * generation step writes a file under that path.
     */
    public static boolean setStereoHandGuide(Activity activity, final ImageView iv_imgFingerHint,
                                             FourFInterface.OptimiseMode optimiseMode,
                                             FourFInterface.LivenessType livenessType){

        String guide_name = "";

        if (livenessType == FourFInterface.LivenessType.STEREO_VERT) {
            Log.d(LOG_TAG, "Guide update STEREO_VERT");
            switch (optimiseMode) {
                case NONE:
                    guide_name = DYNAMIC_GUIDE_NAME_INDEX_CENTRE;
                    Log.d(LOG_TAG, "Guide update DYNAMIC_GUIDE_FILENAME_INDEX_CENTRE");
                    break;
                case INDEX_MIDDLE:
                    guide_name = DYNAMIC_GUIDE_NAME_INDEX_CENTRE;
                    Log.d(LOG_TAG, "Guide update DYNAMIC_GUIDE_FILENAME_LITTLE_CENTRE");
                    break;
                case RING_LITTLE:
                    guide_name = DYNAMIC_GUIDE_NAME_LITTLE_CENTRE;
                    Log.d(LOG_TAG, "Guide update DYNAMIC_GUIDE_FILENAME_INDEX_CENTRE");
                    break;
            }
        } else {
            Log.d(LOG_TAG, "Guide update STEREO_NORM");
            switch (optimiseMode) {
                case NONE:
                    guide_name = STEREO_GUIDE_NAME;
                    break;
                case INDEX_MIDDLE:
                    guide_name = STEREO_GUIDE_NAME_INDEX;
                    break;
                case RING_LITTLE:
                    guide_name = STEREO_GUIDE_NAME_LITTLE;
                    break;
            }
        }

        String defaultGuidePath = getGuideFilePath(activity, guide_name);
        boolean isThumb = false; // not supported in stereo at the moment.
        boolean success = setupGuide(activity, iv_imgFingerHint, defaultGuidePath, isThumb);
        if (!success) {
            Log.e(LOG_TAG, "failed to set stereo guide");
        }

        // Returns true whatever setupGuide reported, so a load failure shows only in the log.
        return true;
    }

    /**
     * Decodes on the calling thread and swaps the view's bitmap on the UI thread. isThumb true
     * returns at once without touching the view.
     */
    private static boolean setupGuide(Activity activity, final ImageView imageView, String filePath, boolean isThumb)
    {
        if ( isThumb ) {
            return true; // does not have a guide to load
        }
        // The current bitmap is captured before guideImg is replaced, so the Runnable recycles the
        // one shown before. It does so only after the view holds the new bitmap.
        final Bitmap oldImg = guideImg;
        final Bitmap newImg = BitmapFactory.decodeFile(filePath);
        // If decoding fails, guideImg and the view are left unchanged and false is returned.
        if (newImg != null) {
            guideImg = newImg;
            Log.d(LOG_TAG, "Loaded guide: " + filePath);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(newImg);
                    if (oldImg != null && oldImg != newImg) {
                        oldImg.recycle();
                    }
                }
            });

            return true;
        } else {
            Log.e(LOG_TAG, "Error opening "+filePath+" image!");
            return false;
        }
    }

    /**
     * Deletes each file directly inside the guides folder; it does not recurse. Getting the folder
     * path also creates the folder if it is missing.
     */
    public static void clearGuides(Context context){
        String guideImagesPath = HandGuideHelper.geGuideStorageFolder(context);
        File dir = new File(guideImagesPath);
        if(dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }
}
