package com.drateria.sdk.fourf;

import android.util.Log;

import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration for the 4F Android SDK
 */
public class ExportConfig {

    /**
     * The options for fingers capture modality.
     */
    public static enum ExportMode {
        FOUR_F_LEFT_ENFORCED,
        FOUR_F_RIGHT_ENFORCED,
        FOUR_F_LEFT_SWITCHABLE,
        FOUR_F_RIGHT_SWITCHABLE,
        EIGHT_F,
        TEN_F,
        TWO_THUMB
    }

    public static enum WSQCompressRatio {
        /**
         * Compression Ratio 15 to 1
         */
        COMPRESS_15to1(0),

        /**
         * Compression Ratio 10 to 1
         */
        COMPRESS_10to1(1),

        /**
         * Compression Ratio 5 to 1
         */
        COMPRESS_5to1(2),

        /**
         * Compression Ratio 2 to 1
         */
        COMPRESS_2to1(3);

        private int code;

        private WSQCompressRatio(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        ;

        /**
         * Returns null for any code outside 0 to 3.
         */
        public static WSQCompressRatio resolve(int i) {
            for (WSQCompressRatio c : WSQCompressRatio.values()) {
                if (c.code == i) return c;
            }
            return null;
        }
    }

    ;

    public static enum Nist_types {
        /**
         * NIST Type-14 with Type-9 record.
         */
        T14_9(0),

        /**
         * NIST Type-4 with Type-9 record.
         */
        T4_9(1);

        private int code;
        public final static int nStates = 10;

        private Nist_types(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        ;
    }

    ;

    /**
     * Every setting below is a static field shared by the whole process. A change affects every
     * later call to the get*Config methods until it is set again.
     */
    private static String LOG_TAG = ExportConfig.class.getName();

    private static boolean calculate_NFIQ = false;
    private static float wsq_bit_rate = 2.25f;
    private static int packPaddingWidth = 0;
    private static int packPaddingHeight = 0;
    private static boolean pack_wsq = false;
    private static boolean pack_raw = false;
    private static boolean pack_png = true;
    private static boolean pack_bmp = false;

    private static boolean optimiseForIndex = false;
    private static boolean optimiseForIndexLittle = false;
    private static boolean allowPartialEnrolment = true;
    private static boolean pack_extra_scale = false;
    private static boolean pack_audit_image = false;
    private static boolean captureHandFixed = false;
    private static boolean useLiveness = false;
    /**
     * Not range-checked by setLivenessFactor. It is read only as a string through
     * getLivenessFactor.
     */
    private static int liveness_factor = 80;
    private static Nist_types nist_type = Nist_types.T14_9;


    private static int fixed_print_width = 0;
    private static int fixed_print_height = 0;

    /*Enable Agent Mode*/
    private static boolean agentMode = false;

    private static boolean packDevOutput = false;

    /*Enable active liveness mode*/
    private static boolean active_liveness = false;

    /*Config timeouts*/
    //configure_timeout Is set true when either configureTimeout method is called to ensure timout is included in config
    private static boolean configure_timeout = false;
    private static boolean timeout_enabled = false;
    private static int timeout_time_seconds = -1;
    private static int allowed_retries = -1;
    private static boolean allow_skipping = false;
    /*Enable hand selection*/
    private static boolean showEnrollmentHandSelectionEnabled = false;


    /**
     * The template format is stored here but is not part of any JSON built by this class.
     */
    private static IBiometricFormats.TemplateFormat format = IBiometricFormats.TemplateFormat.FORMAT_JSON;

    public static enum FingerID {
        /**
         * The right thumb
         */
        THUMB_RIGHT(1),

        /**
         * The right index finger
         */
        INDEX_RIGHT(2),

        /**
         * The right middle finger
         */
        MIDDLE_RIGHT(3),

        /**
         * The right ring finger
         */
        RING_RIGHT(4),

        /**
         * The right little finger
         */
        LITTLE_RIGHT(5),

        /**
         * The left thumb
         */
        THUMB_LEFT(6),

        /**
         * The left index finger
         */
        INDEX_LEFT(7),

        /**
         * The left middle finger
         */
        MIDDLE_LEFT(8),

        /**
         * The left ring finger
         */
        RING_LEFT(9),

        /**
         * The left little finger
         */
        LITTLE_LEFT(10);

        private int code;

        private FingerID(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns null for any code outside 1 to 10. Callers must check for null before using the
         * result.
         */
        public static FingerID resolve(int i) {
            for (FingerID c : FingerID.values()) {
                if (c.code == i) return c;
            }
            return null;
        }
    }

    /**
     * Empty until a setFingersToCapture overload runs. Until then getFingersConfig sends an empty
     * list with canSwitch true, because captureHandFixed starts false.
     */
    private static Set<FingerID> fingersToCapture = EnumSet.noneOf(FingerID.class);


    /**
     * Set the Finger Capture mode
     * @param mode The mode to use
     */
    public static void setFingersToCapture(ExportMode mode) {

        // Switching on a null mode throws NullPointerException. Only the two *_SWITCHABLE modes
        // let the user change hand between prints.
        switch (mode) {
            case TWO_THUMB:
                setFingersToCapture(Arrays.asList(FingerID.THUMB_LEFT, FingerID.THUMB_RIGHT));
                break;
            case FOUR_F_LEFT_ENFORCED:
                setFingersToCapture(Arrays.asList(FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT), false);
                break;
            case FOUR_F_RIGHT_ENFORCED:
                setFingersToCapture(Arrays.asList(FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT), false);
                break;
            case FOUR_F_LEFT_SWITCHABLE:
                setFingersToCapture(Arrays.asList(FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT), true);
                break;
            case FOUR_F_RIGHT_SWITCHABLE:
                setFingersToCapture(Arrays.asList(FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT), true);
                break;
            case EIGHT_F:
                setFingersToCapture(Arrays.asList(FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT, FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT), false);
                break;
            case TEN_F:
                setFingersToCapture(Arrays.asList(FingerID.THUMB_RIGHT, FingerID.INDEX_RIGHT, FingerID.MIDDLE_RIGHT, FingerID.RING_RIGHT, FingerID.LITTLE_RIGHT, FingerID.THUMB_LEFT, FingerID.INDEX_LEFT, FingerID.MIDDLE_LEFT, FingerID.RING_LEFT, FingerID.LITTLE_LEFT), false);
                break;

        }

    }

    public static void setEnrollmentHandSelectionEnabled(boolean enable) {
        showEnrollmentHandSelectionEnabled = enable;
    }

    public static boolean isEnrollmentHandSelectionEnabled() {
        return showEnrollmentHandSelectionEnabled;
    }

    /**
     * Set the fingers to capture; the capture hand is fixed. Prefer the ExportMode configuration.
     */
    public static void setFingersToCapture(List<FingerID> listOfFingers) {
        setFingersToCapture(listOfFingers, false);
    }

    private static void setFingersToCapture(List<FingerID> listOfFingers, boolean canSwitch) {
        // The set is cleared before any finger is added. A null list throws on the loop after the
        // clear, leaving no fingers selected and captureHandFixed unchanged. A null element is
        // rejected by the EnumSet.
        fingersToCapture.clear();
        // Duplicates collapse, and the EnumSet iterates in FingerID declaration order rather than
        // list order. So getFingersConfig emits ascending codes: TWO_THUMB's list (THUMB_LEFT,
        // THUMB_RIGHT) comes out as [1, 6].
        for (FingerID f : listOfFingers) {
            fingersToCapture.add(f);
        }

        // Every call resets the hand lock. The public list overload and every non-switchable mode,
        // including TWO_THUMB, leave the hand fixed.
        captureHandFixed = !canSwitch;
    }


    /**
     * Set whether to use liveness
     */
    public static void setUseLiveness(boolean choice) {
        useLiveness = choice;
    }


    public static boolean getUseLiveness() {
        return useLiveness;
    }

    /**
     * @param factor A percentage (by default, 80) representing the confidence
     * threshold below which a finger is considered potentially not live.
     */
    public static void setLivenessFactor(int factor) {
        liveness_factor = factor;
    }


    /**
     * Returns the factor as a decimal string, "80" by default, not as an int.
     */
    public static String getLivenessFactor() {
        return String.valueOf(liveness_factor);
    }

    /**
     * Set whether the 4F capture modes should optimise selection on the Index and Little fingers.
     */
    public static void optimiseForIndexLittle(boolean choice) {
        optimiseForIndexLittle = choice;
    }


    public static boolean getOptimiseForIndexLittle() {
        return optimiseForIndexLittle;
    }

    /**
     * Set whether the 4F capture modes should optimise selection on the Index finger.
     */
    public static void optimiseForIndex(boolean optimise) {
        optimiseForIndex = optimise;
    }


    public static boolean getOptimiseForIndex() {
        return optimiseForIndex;
    }

    /**
     * Set whether partial enrolment is allowed.
     */
    public static void setAllowPartialEnrolment(boolean allow) {
        allowPartialEnrolment = allow;
    }


    public static boolean getAllowPartialEnrolment() {
        return allowPartialEnrolment;
    }

    /**
     * Get whether the capture hand is fixed.
     * If true, the user will not be permitted to switch from one hand to another between successive fingerprints. If false, this is permitted.
     */
    public static boolean getCaptureHandFixed() {
        return captureHandFixed;
    }

    public static void setFormat(IBiometricFormats.TemplateFormat t) {
        format = t;
    }

    public static IBiometricFormats.TemplateFormat getFormat() {
        return format;
    }

    /**
     * Set the WSQ compression ratio, if packing WSQ fingerprints.
     */
    public static void setWSQCompressRatio(WSQCompressRatio ratio) {
        // A null ratio throws NullPointerException here, and wsq_bit_rate is left as it was.
        switch (ratio) {
            case COMPRESS_15to1:
                wsq_bit_rate = 0.75f;
                break;
            case COMPRESS_10to1:
                wsq_bit_rate = 1f;
                break;
            case COMPRESS_5to1:
                wsq_bit_rate = 2.25f; //Default Bit Rate
                break;
            case COMPRESS_2to1:
                wsq_bit_rate = 5f;
                break;
        }
    }

    public static WSQCompressRatio getWSQCompressRatio() {
        // The four exact float comparisons match only because setWSQCompressRatio assigns these
        // same float literals. A bitrate stored through setWSQCompressionBitrate that is not one
        // of them returns null. The default 2.25 reads back as COMPRESS_5to1.
        if (wsq_bit_rate == 5f) return WSQCompressRatio.COMPRESS_2to1;
        if (wsq_bit_rate == 2.25f) return WSQCompressRatio.COMPRESS_5to1;
        if (wsq_bit_rate == 1f) return WSQCompressRatio.COMPRESS_10to1;
        if (wsq_bit_rate == 0.75f) return WSQCompressRatio.COMPRESS_15to1;
        return null;
    }

    /**
     * Set the WSQ compression ratio. This is a direct setting of the WSQ bitrate and should only be used if you know what you are doing.
     * @param i_bitrate WSQ Bitrate. Min = 0.2 (More Compression), Max = 6.0 (Less Compression)
     */
    public static void setWSQCompressionBitrate(float i_bitrate) {
        if (i_bitrate < 0.2 || i_bitrate > 6) {
            Log.w(LOG_TAG, "Your chosen WSQ bitrate of " + i_bitrate + "is out of range (0.2->6.0). Defaulting to min/max");
            i_bitrate = Math.max(0.2f, Math.min(6f, i_bitrate));
        }

        wsq_bit_rate = i_bitrate;
    }

    public static void setCalculate_NFIQ(boolean cal_NFIQ) {
        calculate_NFIQ = cal_NFIQ;
    }

    public static boolean getCalculateNFIQ() {
        return calculate_NFIQ;
    }

    /**
     * @deprecated Use setPackDevOutput instead.
     * @param toPack
     */
    @Deprecated // since 5.5.0
    public static void setPackDebugInfo(boolean toPack) {
        // Writes the same field as setPackDevOutput, so the two setters overwrite each other.
        packDevOutput = toPack;
    }

    /**
     * @deprecated Returns the value set by setPackDevOutput.
     */
    @Deprecated // since 5.5.0
    public static boolean getPackDebugInfo() {
        return packDevOutput;
    }

    public static void setPackDevOutput(boolean toPack) {
        packDevOutput = toPack;
    }

    public static void setPackExtraScale(boolean toPack) {
        pack_extra_scale = toPack;
    }

    public static boolean getPackExtraScale() {
        return pack_extra_scale;
    }


    public static void setPackAuditImage(boolean toPack) {
        pack_audit_image = toPack;
    }

    public static boolean getPackAuditImage() {
        return pack_audit_image;
    }
    public static void setUseNistType4(boolean useType4){
        // Any call picks one of the two types. T14_9 stays in force only until this is called with
        // true.
        if(useType4)
            nist_type = Nist_types.T4_9;
        else
            nist_type = Nist_types.T14_9;
    }

    /**
     * Set the padding to add to the image. If you want a fixed print size, consider using setFixedPrintSize
     */
    public static void setImagePadding(int width, int height) {
        // Padding and fixed print size are stored separately and both go into getConfig. Setting
        // one does not reset the other.
        packPaddingWidth = width;
        packPaddingHeight = height;
    }

    /**
     * Set a fixed size for the packaged image.
     */
    public static void setFixedPrintSize(int width, int height) {
        fixed_print_width = width;
        fixed_print_height = height;
    }

    public static int getFixedPrintWidth() {
        return fixed_print_width;
    }
    public static int getFixedPrintHeight() {
        return fixed_print_height;
    }

    public static void setPack_wsq(boolean wsq) {
        pack_wsq = wsq;
    }

    public static boolean getPack_wsq() {
        return pack_wsq;
    }

    public static void setPack_raw(boolean raw) {
        pack_raw = raw;
    }

    public static boolean getPack_raw() {
        return pack_raw;
    }

    public static void setPack_png(boolean png) {
        pack_png = png;
    }

    public static boolean getPack_png() {
        return pack_png;
    }

    public static void setPack_bmp(boolean bmp) {
        pack_bmp = bmp;
    }

    public static boolean getPack_bmp() {
        return pack_bmp;
    }


    public static void setAgentMode(boolean newAgentMode) {
        agentMode = newAgentMode;
    }

    public static boolean getAgentMode() {
        return agentMode;
    }

    /**
     * @deprecated Use setActiveLiveness instead.
     * @param set
     */
    @Deprecated // since 5.5.0
    public static void setActiveLivenessBeta(boolean set) {
        // Shares active_liveness with setActiveLiveness; the last call made through either one
        // wins.
        active_liveness = set;
    }
    /**
     * @deprecated Use getActiveLiveness instead.
     */
    @Deprecated // since 5.5.0
    public static boolean getActiveLivenessBeta() {
        return active_liveness;
    }

    public static void setActiveLiveness(boolean set) {
        active_liveness = set;
    }

    public static boolean getActiveLiveness() {
        return active_liveness;
    }

    /**
     * Configure the fingerprint capture timout.
     *
     * @param new_timeout_enabled      Whether the timout is enabled or not.
     * @param new_timeout_can_restart  Ignored.
     * @param new_timeout_time_seconds The time in seconds before timout, must be > 0.
     * @param new_allowed_retries      The amount of retries a user has.
     * @param new_allow_skipping       Whether the user is able to skip capturing fingerprints of the current user.
     */
    @Deprecated
    public static void configureTimeout(boolean new_timeout_enabled, boolean new_timeout_can_restart, int new_timeout_time_seconds, int new_allowed_retries, boolean new_allow_skipping) {
        // new_timeout_can_restart is accepted but never stored. Otherwise this overload sets
        // exactly what the four-argument one sets.
        configure_timeout = true;
        timeout_enabled = new_timeout_enabled;
        timeout_time_seconds = new_timeout_time_seconds;
        allowed_retries = new_allowed_retries;
        allow_skipping = new_allow_skipping;
    }

    /**
     * Configure the fingerprint capture timout.
     *
     * @param new_timeout_enabled      Whether the timout is enabled or not.
     * @param new_timeout_time_seconds The time in seconds before timout, must be > 0.
     * @param new_allowed_retries      The amount of retries a user has.
     * @param new_allow_skipping       Whether the user is able to skip capturing fingerprints of the current user.
     */
    public static void configureTimeout(boolean new_timeout_enabled, int new_timeout_time_seconds, int new_allowed_retries, boolean new_allow_skipping) {
        // Values are stored as given. Neither the seconds nor the retry count is checked against
        // the documented "> 0" here.
        configure_timeout = true;
        timeout_enabled = new_timeout_enabled;
        timeout_time_seconds = new_timeout_time_seconds;
        allowed_retries = new_allowed_retries;
        allow_skipping = new_allow_skipping;
    }

    protected static String getTimeoutConfig() {
        // Timeout settings are sent only after a configureTimeout overload has run. Before that
        // the result is an empty JSON object, and the -1 defaults never leave this class.
        if (!configure_timeout) return "{}";
        JSONObject timeoutConfig = new JSONObject();
        try {
            timeoutConfig.put("enabled", timeout_enabled);

            timeoutConfig.put("time_seconds", timeout_time_seconds);
            timeoutConfig.put("allowed_retries", allowed_retries);
            timeoutConfig.put("allow_skipping", allow_skipping);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put fails, the exception is only printed and whatever keys were already added are
        // still returned.
        return timeoutConfig.toString();
    }

    protected static String getFingersConfig() {
        List<Integer> ftcList = new ArrayList<>();
        for (ExportConfig.FingerID finger : fingersToCapture) {
            ftcList.add(finger.getCode());
        }
        JSONObject fingersConfig = new JSONObject();
        try {
            fingersConfig.put("fingersToCapture", new JSONArray(ftcList));
            // canSwitch is the inverse of the hand lock set by setFingersToCapture.
            fingersConfig.put("canSwitch", !getCaptureHandFixed());
            // Optimising for index and little implies index optimisation, so either flag sets
            // is4FIndexOptimised.
            fingersConfig.put("is4FIndexOptimised", getOptimiseForIndex() || getOptimiseForIndexLittle());
            fingersConfig.put("is4FLittleOptimised", getOptimiseForIndexLittle());
            fingersConfig.put("allowPartialEnrolment", getAllowPartialEnrolment());
        } catch (JSONException e) {
            // As in getTimeoutConfig, a failed put still returns the partial object.
            e.printStackTrace();
        }

        return fingersConfig.toString();
    }

    protected static String getConfig() {
        // A HashMap gives no key order, so the JSON key order is not fixed. Consumers must look
        // keys up by name.
        Map<String, Object> config = new HashMap<>();
        config.put("pack_wsq", pack_wsq);
        config.put("pack_raw", pack_raw);
        config.put("pack_png", pack_png);
        config.put("pack_bmp", pack_bmp);
        config.put("bit_rate", wsq_bit_rate);
        config.put("calculate_NFIQ", calculate_NFIQ);
        config.put("padding_width", packPaddingWidth);
        config.put("padding_height", packPaddingHeight);
        config.put("extra_scaled_image", pack_extra_scale);
        config.put("package_audit", pack_audit_image);
        // nist_type is sent as its numeric code, 0 for T14_9 or 1 for T4_9, not as the enum name.
        config.put("nist_type", nist_type.getCode());
        config.put("fixed_print_width", fixed_print_width);
        config.put("fixed_print_height", fixed_print_height);

        return MaptoJsonString(config);
    }

    protected static String getFeatureConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("isAgentMode", agentMode);
        config.put("packDevOutput", packDevOutput);
        config.put("active_liveness", active_liveness);

        return MaptoJsonString(config);
    }

    private static String MaptoJsonString(Map<String, Object> map) {
        // A null map yields an empty string rather than "{}". Both callers here always pass a
        // non-null map.
        if (map != null) {
            JSONObject object = new JSONObject(map);
            return object.toString();
        } else {
            return "";
        }
    }
}
