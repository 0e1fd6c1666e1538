/*
 * Holds process-wide fingerprint capture and packing settings and turns most of them into one JSON
 * string. The setters write static fields directly, and a few normalise their input first:
 * setWSQCompressRatio maps a preset to a bit rate, setWSQCompressionBitrate clamps to 0.2–6.0,
 * setCaptureHand splits a choice into a side and a fixed flag, and setUseNistType4 picks a record
 * type. getConfig collects the fields into a map and hands it to MaptoJsonString, so it should run
 * after the setters that matter. The template format, the liveness switch, the capture hand and
 * both index optimisation flags are read only through getters and never appear in the JSON.
 */
package com.drateria.sdk.fourfintegration;

import android.util.Log;

import com.drateria.sdk.IBiometricFormats;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide capture and export settings held in static fields. getConfig serialises their
 * current values, so later changes do not alter a string already built.
 */
public class ExportConfig {

    /**
     * Used only as the tag for the out-of-range warning in setWSQCompressionBitrate.
     */
    private static String LOG_TAG = ExportConfig.class.getName();

    private static boolean calculate_NFIQ = false;
    /**
     * Starts true, so "background_remove" is sent as true until the setter turns it off.
     */
    private static boolean background_remove = true;
    /**
     * The default matches COMPRESS_5to1.
     */
    private static float wsq_bit_rate = (float) 2.25;
    /**
     * Read both by getPackDebugInfo and by getConfig, where it sets the three debug keys together.
     */
    private static boolean packDebugInfo = false;

    /**
     * The format is kept only for getFormat; getConfig does not put it into the JSON.
     */
    public static void setFormat(IBiometricFormats.TemplateFormat t) {
        format = t;
    }

    public static IBiometricFormats.TemplateFormat getFormat () {
        return format;
    }
    /**
     * Sent as "padding_width" and "padding_height".
     */
    private static int packPaddingWidth = 0;
    private static int packPaddingHeight = 0;
    private static boolean pack_wsq_scaled = false;
    private static boolean pack_raw_scaled = false;
    /**
     * Of the three scaled-output flags, only the PNG one starts true.
     */
    private static boolean pack_png_scaled = true;
    /**
     * Neither optimise flag is written to the JSON; callers read them through the getters.
     */
    private static boolean optimiseForIndex = false;
    private static boolean optimiseForIndexLittle = false;
    private static boolean pack_extra_scale = false;
    private static boolean pack_audit_image = false;
    private static boolean reliability_mask = false;
    /**
     * Starts as LEFT, not fixed, which matches what setCaptureHand(LEFT) would produce.
     */
    private static CaptureHand captureHand = CaptureHand.LEFT;
    private static CaptureHand captureHandSide = CaptureHand.LEFT;
    private static boolean captureHandFixed = false;
    private static boolean useLiveness = false;
    private static boolean laxLiveness = false;
    /**
     * Only getConfig reads this field, and no method here assigns it, so "passive_Liveness" is
     * sent as false.
     */
    private static boolean passiveLiveness = false;
    /**
     * Default T14_9, so getConfig sends "nist_type" 0 until setUseNistType4(true).
     */
    private static Nist_types nist_type = Nist_types.T14_9;


    /**
     * getConfig sends the code, not the ordinal, as "nist_type": T14_9 sends 0 and T4_9 sends 1.
     */
    public enum Nist_types {
        T14_9(0),
        T4_9(1);
        private int code;

        Nist_types(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public final static int nStates = 10;
    }

    /**
     * Sent as "fixed_print_width" and "fixed_print_height"; zero is the starting value.
     */
    private static int fixed_print_width = 0;
    private static int fixed_print_height = 0;
    private static boolean individualFingerCapture = false;
    private static boolean individualindex = false;
    private static boolean individualmiddle = false;
    private static boolean individualring = false;
    private static boolean individuallittle = false;
    /**
     * getConfig sends this flag under the key "individuathumb", spelled as written there.
     */
    private static boolean individualthumb = false;
    /**
     * FORMAT_JSON until setFormat replaces it.
     */
    private static IBiometricFormats.TemplateFormat format = IBiometricFormats.TemplateFormat.FORMAT_JSON;

    /**
     * Each ratio maps to a fixed bit rate: 5:1 is 2.25, 10:1 is 1.0 and 15:1 is 0.75.
     */
    public static void setWSQCompressRatio(WSQCompressRatio ratio) {
        // A null ratio makes the enum switch throw NullPointerException, and wsq_bit_rate keeps
        // its old value.
        switch (ratio) {

            case COMPRESS_5to1:
                wsq_bit_rate = (float) 2.25;
                break;
            case COMPRESS_10to1:
                wsq_bit_rate = (float) 1.0;
                break;
            case COMPRESS_15to1:
                wsq_bit_rate = (float) 0.75;
                break;
        }
    }

    /**
     * Exact float comparison against the three preset rates; any other rate, e.g. 1.5 from
     * setWSQCompressionBitrate, returns null.
     */
    public static WSQCompressRatio getWSQCompressRatio() {
        // The same three presets set by setWSQCompressionBitrate also resolve, e.g.
        // setWSQCompressionBitrate(1.0f) makes this return COMPRESS_10to1.
        if (wsq_bit_rate == (float) 2.25) {
            return WSQCompressRatio.COMPRESS_5to1;
        } else if (wsq_bit_rate == (float) 1.0) {
            return WSQCompressRatio.COMPRESS_10to1;
        } else if (wsq_bit_rate == (float) 0.75) {
            return WSQCompressRatio.COMPRESS_15to1;
        } else {
            return null;
        }
    }

    /**
     * Accepts any rate from 0.2 to 6.0 inclusive, not only the three presets.
     */
    public static void setWSQCompressionBitrate(float i_bitrate) {
        if (i_bitrate < (float) 0.2 || i_bitrate > (float) 6.0) {
            Log.w(LOG_TAG, "Your chosen WSQ bitrate of " + i_bitrate + "is out of range (0.2->6.0). Defaulting to min/max");
            // Clamps to the nearest bound, e.g. 8.0 becomes 6.0 and 0.1 becomes 0.2.
            i_bitrate = Math.max(0.2f, Math.min(6f, i_bitrate));
        }

        // An in-range value such as 1.5 is stored exactly, after which getWSQCompressRatio returns
        // null.
        wsq_bit_rate = i_bitrate;
    }

    public static void setCalculate_NFIQ(boolean cal_NFIQ) {
        calculate_NFIQ = cal_NFIQ;
    }

    public static boolean getCalculateNFIQ() {
        return calculate_NFIQ;
    }

    /**
     * When true, getConfig sends pack_ccd_tip, pack_png_original and pack_wsq_original as true.
     */
    public static void setPackDebugInfo(boolean toPack) {
        packDebugInfo = toPack;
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


    public static void setReliabilityMask(boolean toUseReliabilityMask) {
        reliability_mask = toUseReliabilityMask;
    }

    public static boolean getReliabilityMask() {
        return reliability_mask;
    }

    /**
     * true selects T4_9 (code 1), false selects T14_9 (code 0).
     */
    public static void setUseNistType4(boolean useType4) {
        if (useType4) {
            nist_type = Nist_types.T4_9;
        } else {
            nist_type = Nist_types.T14_9;
        }

    }

    /**
     * Stored as given, with no range check; both values start at 0.
     */
    public static void setImagePadding(int width, int height) {
        packPaddingWidth = width;
        packPaddingHeight = height;
    }

    public static void setBackground_remove(boolean remove_background) {
        background_remove = remove_background;
    }

    public static boolean getBackground_remove() {
        return background_remove;
    }


    /**
     * Stored as given; both values start at 0.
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

    /**
     * Splits the choice into a side and a fixed flag. RIGHT_ENFORCED gives side RIGHT with fixed
     * true, and plain LEFT gives side LEFT with fixed false.
     */
    public static void setCaptureHand(CaptureHand hand) {
        // captureHand is assigned before the switch, so a null hand is stored there and the switch
        // then throws NullPointerException, leaving side and fixed unchanged.
        captureHand = hand;

        switch (hand) {

            case LEFT:
                captureHandSide = CaptureHand.LEFT;
                captureHandFixed = false;
                break;
            case RIGHT:
                captureHandSide = CaptureHand.RIGHT;
                captureHandFixed = false;
                break;
            case LEFT_ENFORCED:
                captureHandSide = CaptureHand.LEFT;
                captureHandFixed = true;
                break;
            case RIGHT_ENFORCED:
                captureHandSide = CaptureHand.RIGHT;
                captureHandFixed = true;
                break;
        }


    }

    /**
     * Only getUseLiveness reads this; unlike laxLiveness it is not sent in the JSON.
     */
    public static void setUseLiveness(boolean choice) {
        useLiveness = choice;

    }

    /**
     * Sent by getConfig under the key "lax_Liveness".
     */
    public static void setLaxLiveness(boolean choice) {
        laxLiveness = choice;

    }

    /**
     * Not a getter despite the name: it stores the choice, which getOptimiseForIndexLittle
     * returns.
     */
    public static void optimiseForIndexLittle(boolean choice) {
        optimiseForIndexLittle = choice;
    }

    public static boolean getOptimiseForIndexLittle() {
        return optimiseForIndexLittle;
    }


    public static CaptureHand getCaptureHandSide() {
        return captureHandSide;
    }

    public static boolean getCaptureHandFixed() {
        return captureHandFixed;
    }


    public static void setPack_wsq_scaled(boolean wsq_scaled) {
        pack_wsq_scaled = wsq_scaled;
    }

    public static boolean getPack_wsq_scaled() {
        return pack_wsq_scaled;
    }

    public static void setPack_raw_scaled(boolean raw_scaled) {
        pack_raw_scaled = raw_scaled;
    }

    public static boolean getPack_raw_scaled() {
        return pack_raw_scaled;
    }

    public static void setPack_png_scaled(boolean png_scaled) {
        pack_png_scaled = png_scaled;
    }

    public static boolean getPack_png_scaled() {
        return pack_png_scaled;
    }

    /**
     * Stores the choice for getOptimiseForIndex; the value is not sent in the JSON.
     */
    public static void optimiseForIndex(boolean optimise) {
        optimiseForIndex = optimise;
    }

    public static boolean getOptimiseForIndex() {
        return optimiseForIndex;
    }


    public static boolean getPackDebugInfo() {
        return packDebugInfo;
    }

    public static void setIndividualFingerCapture(boolean individualFingerToCapture) {
        individualFingerCapture = individualFingerToCapture;
    }

    public static boolean getIndividualFingerCapture() {
        return individualFingerCapture;
    }

    public static void setIndividualindex(boolean individualindexToCapture) {
        individualindex = individualindexToCapture;
    }

    public static boolean getIndividualindex() {
        return individualindex;
    }

    public static void setIndividualmiddle(boolean individualmiddleToCapture) {
        individualmiddle = individualmiddleToCapture;
    }

    public static boolean getIndividualmiddle() {
        return individualmiddle;
    }

    public static void setIndividualring(boolean individualringToCapture) {
        individualring = individualringToCapture;
    }

    public static boolean getIndividualring() {
        return individualring;
    }

    public static void setIndividuallittle(boolean individuallittleToCapture) {
        individuallittle = individuallittleToCapture;
    }

    public static boolean getIndividuallittle() {
        return individuallittle;
    }

    public static void setIndividualthumb(boolean individualthumbToCapture) {
        individualthumb = individualthumbToCapture;
    }

    public static boolean getIndividualthumb() {
        return individualthumb;
    }

    /**
     * Builds the JSON settings string from the current static values. Key names and value types
     * are exactly what consumers of this string see, so renaming a key changes the output.
     */
    public static String getConfig() {
        // A HashMap does not keep insertion order, so the JSON keys come out in hash order, not
        // the order of the puts below.
        Map<String, Object> config = new HashMap<String, Object>();

        config.put("pack_wsq_scaled", pack_wsq_scaled); // pack Wsq with scaled print
        config.put("pack_raw_scaled", pack_raw_scaled);
        config.put("pack_png_scaled", pack_png_scaled);
        // Stored as a Float, so the JSON number is the float value, e.g. 2.25 or a clamped rate
        // such as 0.2.
        config.put("bit_rate", wsq_bit_rate); // default wsq_bit_rate=2.25 for 5x, 1 for 10x, 0.75 for 15x
        config.put("calculate_NFIQ", calculate_NFIQ);
        config.put("background_remove", background_remove);
        config.put("padding_width", packPaddingWidth);
        config.put("padding_height", packPaddingHeight);
        config.put("extra_scaled_image", pack_extra_scale);
        config.put("package_audit", pack_audit_image);
        // Always false, whatever any setter has done.
        config.put("pack_ccd_full", false);
        config.put("reliability_mask", reliability_mask);
        config.put("lax_Liveness", laxLiveness);
        config.put("passive_Liveness", passiveLiveness);
        config.put("individualFingerCapture", individualFingerCapture);
        config.put("individualindex", individualindex);
        config.put("individualmiddle", individualmiddle);
        config.put("individualring", individualring);
        config.put("individuallittle", individuallittle);
        config.put("individuathumb", individualthumb);
        // Sends the enum code through getCode rather than its ordinal.
        config.put("nist_type", nist_type.getCode());
        config.put("fixed_print_width", fixed_print_width);
        config.put("fixed_print_height", fixed_print_height);


        // One flag drives all three debug outputs together.
        if (packDebugInfo == false) {

            config.put("pack_ccd_tip", false);
            config.put("pack_png_original", false);
            config.put("pack_wsq_original", false);

        } else {

            config.put("pack_ccd_tip", true);
            config.put("pack_png_original", true);
            config.put("pack_wsq_original", true);

        }


        // Every value put above is a Boolean, Integer or Float, so JSONObject writes them as plain
        // JSON values.
        return MaptoJsonString(config);
    }

    public static boolean getUseLiveness() {
        return useLiveness;
    }

    /**
     * A null map yields an empty string rather than "{}".
     */
    private static String MaptoJsonString(Map<String, Object> map) {
        // convert map to JSON String

        String jsonString = "";
        if (map != null) {
            // JSONObject copies the map's entries at construction, so later puts to the map would
            // not change the output.
            JSONObject json = new JSONObject(map);
            jsonString = json.toString();
        }
        return jsonString;
    }

    public enum CaptureHand {
        /**
         * Each plain side sets captureHandFixed false and each enforced side sets it true.
         */
        LEFT,
        RIGHT,
        LEFT_ENFORCED,
        RIGHT_ENFORCED
    }

    /**
     * Its codes are separate from the bit rates: getCode gives 0 to 2, while setWSQCompressRatio
     * maps each constant to a rate.
     */
    public enum WSQCompressRatio {

        /**
         * Codes run opposite to compression strength: 15:1 is 0 and 5:1 is 2.
         */
        COMPRESS_15to1(0),
        COMPRESS_10to1(1),
        COMPRESS_5to1(2),;
        private int code;

        WSQCompressRatio(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over the declared values; an unknown code returns null.
         */
        public static WSQCompressRatio resolve(int what) {
            // values() returns a new array each call, so resolve allocates on every lookup.
            WSQCompressRatio[] states = WSQCompressRatio.values();
            for (WSQCompressRatio state : states) {
                // Codes are unique, so the first match is the only match; e.g. resolve(1) returns
                // COMPRESS_10to1.
                if (state.code == what) return state;
            }
            return null;
        }
    }


}
