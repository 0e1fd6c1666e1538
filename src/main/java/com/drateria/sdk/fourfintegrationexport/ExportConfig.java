/*
 * Holds export settings as static fields shared by every caller in the process. Static setters
 * record the export mode, output format, WSQ compression, packing and debug flags, capture hand,
 * NIST record type and individual-finger choices. getConfig turns most of them into a JSON string.
 * The mode queries answer from the one static mode field alone. A setting must be made before
 * getConfig or a getter is called to show there, and it stays in force until set again.
 */
package com.drateria.sdk.fourfintegrationexport;

import android.util.Log;

import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExportConfig {

    private static String LOG_TAG = ExportConfig.class.getName();

    /**
     * FOUR_F and EIGHT_F each have their own query. THUMB, TWO_THUMB and INDIVIDUAL_FINGER
     * together count as single-digit modes, and only the two thumb values also count as thumb
     * modes.
     */
    public enum ExportMode {
        FOUR_F,
        EIGHT_F,
        THUMB,
        TWO_THUMB,
        INDIVIDUAL_FINGER
    }

    /**
     * Codes run from 0 to 2, from strongest to weakest compression. setWSQCompressRatio keeps
     * neither the enum nor its code; it stores the matching bit rate, and getWSQCompressRatio maps
     * back from that rate.
     */
    public enum WSQCompressRatio {
        COMPRESS_15to1(0),
        COMPRESS_10to1(1),
        COMPRESS_5to1(2);

        private int code;

        WSQCompressRatio(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the values in declaration order. For example, resolve(1) returns COMPRESS_10to1,
         * and any code other than 0, 1 or 2 returns null.
         */
        public static WSQCompressRatio resolve(int what) {
            for (WSQCompressRatio state : values()) {
                if (state.code == what) {
                    return state;
                }
            }

            return null;
        }
    }

    /**
     * The two _ENFORCED values are inputs only. setCaptureHand stores them as LEFT or RIGHT with
     * the fixed flag set, so getCaptureHandSide never returns an _ENFORCED value.
     */
    public enum CaptureHand {
        VOID,
        LEFT,
        RIGHT,
        LEFT_ENFORCED,
        RIGHT_ENFORCED
    }

    /**
     * Only the code leaves this class, as the nist_type entry of getConfig: 0 for T14_9, the
     * default, and 1 for T4_9.
     */
    public enum Nist_types
    {
        T14_9(0),
        T4_9(1),
        ;
        private int code;
        public static final int nStates = 10;

        Nist_types(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The field is public and mutable, so it can be assigned directly as well as through
     * setExportMode. Every mode query reads it afresh on each call.
     */
    public static ExportMode mode = ExportMode.FOUR_F;

    /**
     * WSQ bit rate defines Compression ratio in template with given values:
     * 2.25 = 5:1
     * 1.0 = 10:1
     * 0.75 = 15:1
     */

    private static boolean calculate_NFIQ = false;

  
    private static boolean background_remove = true;
    /**
     * The default of 2.25 is the 5:1 preset. Only the three preset values map back to a ratio, but
     * any rate stored by setWSQCompressionBitrate still goes out as bit_rate in getConfig.
     */
    private static float wsq_bit_rate = 2.25f;
    private static boolean packDebugInfo = false;

    private static int packPaddingWidth = 0;
    private static int packPaddingHeight = 0;

    private static boolean pack_wsq_scaled = false;
    private static boolean pack_raw_scaled = false;
    /**
     * This is the only pack flag that starts out true.
     */
    private static boolean pack_png_scaled = true;
    private static boolean optimiseForIndex = false;
    private static boolean optimiseForIndexLittle = false;
    private static boolean pack_extra_scale = false;
    private static boolean pack_audit_image = false;
    /*
     Reliability Mask for Wsq Image and png.
     */
    private static boolean reliability_mask = false;

    /**
     * setCaptureHand writes this field together with captureHandFixed. Neither is part of
     * getConfig, so both are read only through their getters.
     */
    private static CaptureHand captureHandSide = CaptureHand.VOID;
    private static boolean captureHandFixed = false;
    private static boolean useLiveness = false;
    private static boolean laxLiveness = false;
    private static boolean passiveLiveness = false;

    private static Nist_types nist_type = Nist_types.T14_9;
    /**
     * Both values are zero by default and are stored and sent in getConfig exactly as given.
     */
    private static int fixed_print_width=0;
    private static int fixed_print_height=0;

    // can choose to capture only the individual fingers
    private static boolean individualFingerCapture = false;
    private static boolean individualindex = false;
    private static boolean individualmiddle = false;
    private static boolean individualring = false;
    private static boolean individuallittle = false;
    private static boolean individualthumb = false;

    /**
     * Defaults to JSON. It is not included in getConfig, so callers read it through getFormat.
     */
    private static IBiometricFormats.TemplateFormat format = IBiometricFormats.TemplateFormat.FORMAT_JSON;

    public static void setExportMode(ExportMode m){
        mode = m;
    }

    public static boolean isFour_F_mode(){
        return (mode == ExportMode.FOUR_F) ? true : false;
    }
    public static boolean isEight_F_mode(){
        return (mode == ExportMode.EIGHT_F) ? true : false;
    }

    public static boolean isSingleDigitExportMode() {
        return (mode == ExportMode.THUMB || mode == ExportMode.TWO_THUMB ||
                mode == ExportMode.INDIVIDUAL_FINGER) ? true : false;
    }

    public static boolean isThumbExportMode(){
        return (mode == ExportMode.THUMB || mode == ExportMode.TWO_THUMB) ? true : false;
    }

    public static void setFormat(IBiometricFormats.TemplateFormat t){
        format = t;
    }

    public static IBiometricFormats.TemplateFormat getFormat(){
        return format;
    }

    public static void setWSQCompressRatio(WSQCompressRatio ratio) {
        // Maps each ratio to its preset bit rate: 5:1 to 2.25, 10:1 to 1.0 and 15:1 to 0.75. A
        // null ratio makes the enum switch throw NullPointerException, and the previous bit rate
        // is kept.
        switch (ratio) {
            case COMPRESS_5to1:
                wsq_bit_rate = 2.25f;
                break;
            case COMPRESS_10to1:
                wsq_bit_rate = 1.0f;
                break;
            case COMPRESS_15to1:
                wsq_bit_rate = 0.75f;
                break;
        }
    }

    public static WSQCompressRatio getWSQCompressRatio(){
        // The exact float comparison holds because the presets are stored from these same
        // literals. A rate of 1.5 set through setWSQCompressionBitrate matches none and returns
        // null, while 1.0 set that way returns COMPRESS_10to1.
        if(wsq_bit_rate == 2.25f){
            return WSQCompressRatio.COMPRESS_5to1;
        }else if(wsq_bit_rate == 1.0f){
            return WSQCompressRatio.COMPRESS_10to1;
        }else if(wsq_bit_rate == 0.75f){
            return WSQCompressRatio.COMPRESS_15to1;
        }else{
            return null;
        }
    }

    /**
     * An out-of-range value logs a warning and is stored as the nearer of 0.2 and 6.0.
     */
    public static void setWSQCompressionBitrate(float i_bitrate) {
        if(i_bitrate < 0.2f || i_bitrate > 6.0f) {
            Log.w(LOG_TAG, "Your chosen WSQ bitrate of " + i_bitrate + "is out of range (0.2->6.0). Defaulting to min/max");
            // Clamps into the range 0.2 to 6.0 after the warning: 0.1 becomes 0.2 and 8.0 becomes
            // 6.0. The bounds themselves pass the check unchanged.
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

 
    public static void setPackDebugInfo(boolean toPack)
    {
        packDebugInfo = toPack;
    }

    public static void setPackExtraScale(boolean toPack)
    {
        pack_extra_scale = toPack;
    }
    public static boolean getPackExtraScale()
    {
        return pack_extra_scale;
    }


    public static void setPackAuditImage(boolean toPack)
    {
        pack_audit_image = toPack;
    }
    public static boolean getPackAuditImage()
    {
        return pack_audit_image;
    }

    public static void setReliabilityMask(boolean toUseReliabilityMask) {
        reliability_mask = toUseReliabilityMask;
    }

    public static boolean getReliabilityMask(){
        return reliability_mask;
    }

    /**
     * There are only two NIST types, so false always restores the default T14_9.
     */
    public static void setUseNistType4(boolean useType4) {
        if(useType4) {
            nist_type = Nist_types.T4_9;
        }
        else {
            nist_type = Nist_types.T14_9;
        }
    }

    /**
     * Both values are stored as given and sent as padding_width and padding_height.
     */
    public static void setImagePadding(int width, int height)
    {
        packPaddingWidth = width;
        packPaddingHeight = height;
    }


    public static void setBackground_remove(boolean remove_background)
    {
        background_remove = remove_background;
    }

    public static boolean getBackground_remove()
    {
        return background_remove;
    }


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

    public static void setCaptureHand(CaptureHand hand) {
        // Every branch writes both the side and the fixed flag, so a new call fully replaces the
        // previous choice. A null hand throws NullPointerException from the switch.
        switch (hand) {
            case VOID:
                captureHandSide = CaptureHand.VOID;
                captureHandFixed = false;
                break;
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

    public static void setUseLiveness(boolean choice) {
        useLiveness = choice;
    }

    /**
     * Like optimiseForIndex, this flag is not sent by getConfig and is read only through its
     * getter.
     */
    public static void optimiseForIndexLittle(boolean choice) {
        optimiseForIndexLittle = choice;
    }

    public static boolean getOptimiseForIndexLittle() {
        return optimiseForIndexLittle;
    }

    public static CaptureHand getCaptureHandSide() { return captureHandSide; }

    public static boolean getCaptureHandFixed() { return captureHandFixed; }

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

    public static void optimiseForIndex(boolean optimise) {
        optimiseForIndex = optimise;
    }

    public static boolean getOptimiseForIndex() {
        return optimiseForIndex;
    }

    public static boolean getPackDebugInfo()
    {
        return packDebugInfo;
    }

    /**
     * The master flag and the five per-finger flags are set independently. getConfig sends each
     * under its own key.
     */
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
     * Builds a new map on each call, so the JSON reflects the fields at that moment. pack_ccd_full
     * is always false, and the WSQ setting goes out as the raw bit_rate. Mode, format, capture
     * hand, useLiveness and the two index optimisation flags are left out.
     */
    public static String getConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("pack_wsq_scaled", pack_wsq_scaled);
        config.put("pack_raw_scaled", pack_raw_scaled);
        config.put("pack_png_scaled", pack_png_scaled);
        config.put("bit_rate", wsq_bit_rate);
        config.put("calculate_NFIQ", calculate_NFIQ);
        config.put("background_remove", background_remove);
        config.put("padding_width", packPaddingWidth);
        config.put("padding_height",packPaddingHeight);
        config.put("extra_scaled_image",pack_extra_scale);
        config.put("package_audit",pack_audit_image);
        config.put("pack_ccd_full", false);
        config.put("reliability_mask",reliability_mask);
        config.put("lax_Liveness",laxLiveness);
        config.put("passive_Liveness", passiveLiveness);
        config.put("individualFingerCapture", individualFingerCapture);
        config.put("individualindex", individualindex);
        config.put("individualmiddle", individualmiddle);
        config.put("individualring", individualring);
        config.put("individuallittle", individuallittle);
        config.put("individuathumb", individualthumb);
        config.put("nist_type", nist_type.getCode());
        config.put("fixed_print_width", fixed_print_width);
        config.put("fixed_print_height", fixed_print_height);
        // The three debug keys are always present and all follow packDebugInfo, so enabling it
        // turns all three on at once.
        if(!packDebugInfo) {    // disable debug extras
            config.put("pack_ccd_tip", false);
            config.put("pack_png_original", false);
            config.put("pack_wsq_original", false);
        } else {    // enable debug extras
            config.put("pack_ccd_tip", true);
            config.put("pack_png_original", true);
            config.put("pack_wsq_original", true);
        }
        return MaptoJsonString(config);
    }

    public static boolean getUseLiveness() {
        return useLiveness;
    }

    private static String MaptoJsonString(Map<String, Object> map) {
        // Entry order in the output follows the HashMap's iteration and is not fixed, so consumers
        // must look values up by key.
        if (map != null) {
            JSONObject object = new JSONObject(map);
            return object.toString();
        }

        return "";
    }

}
