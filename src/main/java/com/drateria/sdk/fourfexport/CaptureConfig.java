/*
 * Holds the choices for one capture: the template format, capture type, hand, optimise and
 * liveness modes, and a set of boolean flags about storing, matching and queueing templates, each
 * read back through a getter. The first constructor fixes format, type and hand and switches
 * everything else off; the copy constructor clones another config's per-instance state; setters
 * then turn options on one at a time. The hand is the one piece of shared state. Every call of the
 * first constructor and of setRightHandChoice writes the static rightHandChoice, and isRightHand
 * reads it in place of the stored hand when either user-hand flag is set. So the order of
 * construction and hand-choice calls across all configs decides what any such config reports.
 */
package com.drateria.sdk.fourfexport;

import com.drateria.sdk.fourfexport.FourFExportInterface.CaptureType;
import com.drateria.sdk.fourfexport.FourFExportInterface.IndividualFingerCaptured;
import com.drateria.sdk.fourfexport.FourFExportInterface.LivenessSetting;
import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats.TemplateFormat;

/**
 * Options for one capture. Almost every field is per instance, but the right-hand choice is static
 * and shared by all instances.
 */
public class CaptureConfig {

    /**
     * Set only by the two constructors and never changed afterwards; it holds whatever the caller
     * passed, null included, since nothing checks it.
     */
    private TemplateFormat format;
    /**
     * Like format, fixed at construction with no setter and no null check.
     */
    private CaptureType type;
    private FourFExportInterface.OptimiseMode optimiseMode;
    /**
     * The hand given at construction, never changed later; isRightHand returns it only while both
     * userSelectedHand and allowUserHandSwitch are false.
     */
    private boolean rightHand;
    private boolean storeForMatch;
    private boolean matchWithStored;
    private boolean matchAgainstEnrol;
    private boolean storeAsEnrolTemplate;
    private boolean store_image_internally;
    private boolean getTemplateFromStoredImage;
    /**
     * If either this flag or allowUserHandSwitch is true, isRightHand ignores rightHand and reads
     * the shared static choice.
     */
    private boolean userSelectedHand;
    private boolean allowUserHandSwitch;
    private boolean showProcessingScreen;
    private boolean showSwitchHands;
    private boolean getTemplateFromLivenessImage;
    private boolean getTemplateFromSecondLivenessImage;
    /**
     * Starts as FORMAT_VERIDFP rather than null, unlike format, which takes the constructor
     * argument as is.
     */
    private TemplateFormat additionalTemplateformat;
    private boolean add_to_8F_fuse_queue;
    private boolean add_to_multishot_fuse_queue;
    private boolean add_to_thumb_fuse_queue;
    private boolean storeTemplate_to_8F_queue;
    private boolean storeTemplate_to_multishot_queue;
    private boolean multishot_to_8F_queue;
    private boolean secondLiveness_to_multishot_queue;
    private boolean secondLivenessImageAsEnrol;
    /**
     * Starts as IndividualFingerCaptured.NONE; the setter stores any value, null included, without
     * a check.
     */
    private IndividualFingerCaptured individualFingerCaptured;

    /**
     * Starts as LIVENESS_OFF and can be changed directly with setLivenessSetting or through the
     * boolean setUseLiveness; the last call wins.
     */
    private LivenessSetting livenessSetting;
    /**
     * Static, so one value serves every CaptureConfig. Both the first constructor and
     * setRightHandChoice overwrite it for all existing instances.
     */
    private static boolean rightHandChoice;

    /**
     * Static and mutable, with no initialiser, so it is null until some code assigns it.
     */
    public static TemplateFormat JoinMergeFormat;

    /**
     * Everything starts off: flags false, OptimiseMode NONE, liveness off, no individual finger,
     * and FORMAT_VERIDFP as the additional format. storeAsEnrolTemplate, matchWithStored and
     * matchAgainstEnrol are not assigned, so they keep Java's default of false.
     */
    public CaptureConfig(CaptureType itype, TemplateFormat iformat, boolean irightHand) {
        this.format = iformat;
        this.type = itype;
        this.rightHand = irightHand;
        this.allowUserHandSwitch = false;
        this.userSelectedHand = false;
        this.optimiseMode = FourFExportInterface.OptimiseMode.NONE;
        this.storeForMatch = false;
        this.store_image_internally = false;
        this.getTemplateFromStoredImage = false;
        this.getTemplateFromLivenessImage = false;
        this.getTemplateFromSecondLivenessImage = false;
        this.secondLiveness_to_multishot_queue = false;
        this.secondLivenessImageAsEnrol = false;
        this.showProcessingScreen = false;
        this.showSwitchHands = false;
        this.additionalTemplateformat = TemplateFormat.FORMAT_VERIDFP;
        this.add_to_8F_fuse_queue = false;
        this.add_to_multishot_fuse_queue = false;
        this.add_to_thumb_fuse_queue = false;
        this.storeTemplate_to_8F_queue = false;
        this.storeTemplate_to_multishot_queue = false;
        this.multishot_to_8F_queue = false;
        this.individualFingerCaptured = IndividualFingerCaptured.NONE;
        this.livenessSetting = FourFExportInterface.LivenessSetting.LIVENESS_OFF;
        // Overwrites the shared choice. Any existing config that reads it through isRightHand now
        // reports this new hand.
        rightHandChoice = irightHand;

    }

    /**
     * Copies the per-instance fields. The shared rightHandChoice is left as it
     * was.
     */
    public CaptureConfig(CaptureConfig iConfig) {
        // Plain field-by-field assignment, so the enum and format values are shared references,
        // and a null iConfig throws NullPointerException at this first read.
        this.format = iConfig.format;
        this.type = iConfig.type;
        this.optimiseMode = iConfig.optimiseMode;
        this.rightHand = iConfig.rightHand;
        this.storeForMatch = iConfig.storeForMatch;
        // Both user-hand flags are copied, so a copy with either flag set answers isRightHand from
        // the shared choice, just as its source does.
        this.allowUserHandSwitch = iConfig.allowUserHandSwitch;
        this.userSelectedHand = iConfig.userSelectedHand;
        this.matchWithStored = iConfig.matchWithStored;
        this.matchAgainstEnrol = iConfig.matchAgainstEnrol;
        this.storeAsEnrolTemplate = iConfig.storeAsEnrolTemplate;
        this.store_image_internally = iConfig.store_image_internally;
        this.getTemplateFromLivenessImage = iConfig.getTemplateFromLivenessImage;
        this.getTemplateFromSecondLivenessImage = iConfig.getTemplateFromSecondLivenessImage;
        this.secondLiveness_to_multishot_queue = iConfig.secondLiveness_to_multishot_queue;
        this.secondLivenessImageAsEnrol = iConfig.secondLivenessImageAsEnrol;
        this.getTemplateFromStoredImage = iConfig.getTemplateFromStoredImage;
        this.showProcessingScreen = iConfig.showProcessingScreen;
        this.showSwitchHands = iConfig.showSwitchHands;
        this.additionalTemplateformat = iConfig.additionalTemplateformat;
        this.add_to_8F_fuse_queue = iConfig.add_to_8F_fuse_queue;
        this.add_to_multishot_fuse_queue = iConfig.add_to_multishot_fuse_queue;
        this.add_to_thumb_fuse_queue = iConfig.add_to_thumb_fuse_queue;
        this.storeTemplate_to_8F_queue = iConfig.storeTemplate_to_8F_queue;
        this.storeTemplate_to_multishot_queue = iConfig.storeTemplate_to_multishot_queue;
        this.multishot_to_8F_queue = iConfig.multishot_to_8F_queue;
        this.individualFingerCaptured = iConfig.individualFingerCaptured;
        // Every per-instance field is assigned here, so a copy starts identical to its source;
        // later setter calls on either one do not affect the other.
        this.livenessSetting = iConfig.livenessSetting;
    }

    public FourFExportInterface.OptimiseMode getOptimiseMode() {
        return optimiseMode;
    }

    public TemplateFormat getFormat() {
        return format;
    }

    public CaptureType getCaptureType() {
        return type;
    }

    /**
     * If either user-hand flag is set, the answer comes from the static choice, which is shared by
     * all instances. Otherwise it is the hand given at construction.
     */
    public boolean isRightHand() {

        // Example: config A is built with true and has setUserSelectedHand(true); building config
        // B with false sets the shared value to false, so A.isRightHand() now returns false
        // although A's own rightHand is still true.
        if (userSelectedHand || allowUserHandSwitch) {
            return rightHandChoice;
        }

        return rightHand;
    }

    /**
     * Changes the hand for every instance whose userSelectedHand or allowUserHandSwitch is set. It
     * has no effect on the others.
     */
    public static void setRightHandChoice(boolean irightHandChoice){
        // Unlike the constructor, this leaves each instance's rightHand alone, so clearing both
        // user-hand flags on an instance brings back the hand it was built with.
        rightHandChoice = irightHandChoice;
    }

    public boolean isStoreForMatch() {
        return storeForMatch;
    }

    public boolean isAllowUserHandSwitch() {
        return allowUserHandSwitch;
    }

    public boolean isStore_image_internally() {
        return store_image_internally;
    }

    public boolean isGetTemplateFromStoredImage() {
        return getTemplateFromStoredImage;
    }

    /**
     * No null check; a null mode is stored and handed back by getOptimiseMode as is.
     */
    public void setOptimiseMode(FourFExportInterface.OptimiseMode mode) {
        optimiseMode = mode;
    }

    public void setStoreForMatch(boolean storeForMatch) {
        this.storeForMatch = storeForMatch;
    }

    /**
     * Writes store_image_internally, the field that isStore_image_internally returns.
     */
    public void setStore_image_interally(boolean store_image_interally) {
        this.store_image_internally = store_image_interally;
    }

    public boolean isStoreAsEnrolTemplate() {
        return storeAsEnrolTemplate;
    }

    /**
     * This flag starts false only because of Java's default, since the first constructor never
     * assigns it.
     */
    public void setStoreAsEnrolTemplate(boolean storeAsEnrolTemplate) {
        this.storeAsEnrolTemplate = storeAsEnrolTemplate;
    }

    public void setGetTemplateFromStoredImage(boolean use_stored_image) {
        this.getTemplateFromStoredImage = use_stored_image;
    }

    public boolean isMatchWithStored() {
        return matchWithStored;
    }

    /**
     * Also relies on the default of false until this is called.
     */
    public void setMatchWithStored(boolean matchWithStored) {
        this.matchWithStored = matchWithStored;
    }

    /**
     * Setting this to true ties isRightHand to the static choice from then on; the value last
     * written by any constructor or by setRightHandChoice applies.
     */
    public void setUserSelectedHand(boolean userSelectedHand) {
        this.userSelectedHand = userSelectedHand;
    }

    /**
     * Has the same effect on isRightHand as setUserSelectedHand; either flag alone is enough to
     * switch to the shared choice.
     */
    public void setAllowUserHandSwitch(boolean allowUserHandSwitch) {
        this.allowUserHandSwitch = allowUserHandSwitch;
    }

    public boolean isMatchAgainstEnrol() {
        return matchAgainstEnrol;
    }

    /**
     * Starts false by default; nothing in this class ties it to matchWithStored or storeForMatch,
     * so any combination can be set.
     */
    public void setMatchAgainstEnrol(boolean matchAgainstEnrol) {
        this.matchAgainstEnrol = matchAgainstEnrol;
    }

    public boolean isShowProcessingScreen() {
        return showProcessingScreen;
    }

    /**
     * Independent of showSwitchHands; each screen flag is stored and read back on its own.
     */
    public void setShowProcessingScreen(boolean showProcessingScreen) {
        this.showProcessingScreen = showProcessingScreen;
    }

    public boolean isShowSwitchHands() {
        return showSwitchHands;
    }

    public void setShowSwitchHands(boolean showSwitchHands) {
        this.showSwitchHands = showSwitchHands;
    }

    public boolean isGetTemplateFromLivenessImage() {
        return getTemplateFromLivenessImage;
    }

    public boolean isGetTemplateFromSecondLivenessImage() {
        return getTemplateFromSecondLivenessImage;
    }

    /**
     * Stores the value as is, null included; a later setUseLiveness call replaces it.
     */
    public void setLivenessSetting(FourFExportInterface.LivenessSetting setting){livenessSetting = setting;}

    /**
     * Returns LIVENESS_OFF until one of the two setters has run.
     */
    public FourFExportInterface.LivenessSetting getLivenessSetting(){return livenessSetting;}

    /**
     * Maps true to LIVENESS_ON and false to LIVENESS_OFF, replacing any setting made earlier.
     */
    public void setUseLiveness(boolean enabled) {
        if (enabled) {
            setLivenessSetting(FourFExportInterface.LivenessSetting.LIVENESS_ON);
        } else {
            setLivenessSetting(FourFExportInterface.LivenessSetting.LIVENESS_OFF);
        }
    }

    /**
     * The queue flags are independent fields: nothing here stops several being true together, and
     * the first constructor starts each at false.
     */
    public boolean isAdd_to_8F_fuse_queue() {
        return add_to_8F_fuse_queue;
    }

    public void setAdd_to_8F_fuse_queue(boolean add_to_8F_fuse_queue) {
        this.add_to_8F_fuse_queue = add_to_8F_fuse_queue;
    }

    public boolean isAdd_to_multishot_fuse_queue() {
        return add_to_multishot_fuse_queue;
    }

    /**
     * Read the same way as the other two fuse-queue flags, with no link to them.
     */
    public boolean isAdd_to_thumb_fuse_queue(){ return add_to_thumb_fuse_queue; }

    public void setAdd_to_multishot_fuse_queue(boolean add_to_multishot_fuse_queue) {
        this.add_to_multishot_fuse_queue = add_to_multishot_fuse_queue;
    }

    public void setAdd_to_thumb_fuse_queue(boolean add_to_thumb_fuse_queue){ this.add_to_thumb_fuse_queue = add_to_thumb_fuse_queue; }

    public TemplateFormat getAdditionalTemplateformat() {
        return additionalTemplateformat;
    }

    /**
     * Replaces the FORMAT_VERIDFP default; no null check, so a null is stored and returned by the
     * getter.
     */
    public void setAdditionalTemplateformat(TemplateFormat additionalTemplateformat) {
        this.additionalTemplateformat = additionalTemplateformat;
    }

    public boolean isMultishot_to_8F_queue() {
        return multishot_to_8F_queue;
    }

    /**
     * Stored on its own, without regard to add_to_multishot_fuse_queue or add_to_8F_fuse_queue.
     */
    public void setMultishot_to_8F_queue(boolean multishot_to_8F_queue) {
        this.multishot_to_8F_queue = multishot_to_8F_queue;
    }

    public boolean isStoreTemplate_to_multishot_queue() {
        return storeTemplate_to_multishot_queue;
    }

    public void setStoreTemplate_to_multishot_queue(boolean storeTemplate_to_multishot_queue) {
        this.storeTemplate_to_multishot_queue = storeTemplate_to_multishot_queue;
    }

    public boolean isStoreTemplate_to_8F_queue() {
        return storeTemplate_to_8F_queue;
    }

    /**
     * Independent of storeForMatch and of the add_to_ queue flags; setting it changes no other
     * field.
     */
    public void setStoreTemplate_to_8F_queue(boolean storeTemplate_to_8F_queue) {
        this.storeTemplate_to_8F_queue = storeTemplate_to_8F_queue;
    }

    public boolean isSecondLivenessImageAsEnrol() {
        return secondLivenessImageAsEnrol;
    }

    public boolean isSecondLiveness_to_multishot_queue() {
        return secondLiveness_to_multishot_queue;
    }

    public IndividualFingerCaptured getIndividualFingerCaptured() {
        return individualFingerCaptured;
    }

    /**
     * Replaces the NONE default; it accepts any value, including null, and changes no other field.
     */
    public void setIndividualFingerCaptured(IndividualFingerCaptured individualFingerCapturedToSet) {
        this.individualFingerCaptured = individualFingerCapturedToSet;
    }
}
