/*
 * Holds the settings for one finger capture: the capture type, template format, liveness mode and
 * hand, plus boolean switches that send captured templates and images to storage, matching and the
 * fuse queues. The first constructor sets most switches to false and the extra format to a
 * default, then overwrites the class-wide hand choice with the hand it was given. The copy
 * constructor clones an existing config and leaves that shared choice alone. isRightHand reads
 * either the instance hand or the shared static choice, so setRightHandChoice changes the answer
 * of every config that has user hand selection or hand switching turned on.
 */
package com.drateria.sdk.fourf;

import com.drateria.sdk.IBiometricFormats;

public class CaptureConfig{

    private FourFInterface.CaptureType type;
    private IBiometricFormats.TemplateFormat format;
    private FourFInterface.LivenessType livenessType;
    private boolean rightHand;
    private boolean allowUserHandSwitch;
    private boolean userSelectedHand;
    /**
     * This field, matchWithStored and storeAsEnrolTemplate are not assigned by the first
     * constructor, so they start false by the Java field default; the copy constructor does copy
     * all three.
     */
    private boolean matchAgainstEnrol;
    private boolean matchWithStored;
    private FourFInterface.OptimiseMode optimiseMode;
    private boolean storeAsEnrolTemplate;
    private boolean storeForMatch;
    private boolean add_to_8F_fuse_queue;
    private boolean add_to_multishot_fuse_queue;
    private boolean add_to_thumb_fuse_queue;
    private boolean storeTemplate_to_8F_queue;
    private boolean storeTemplate_to_multishot_queue;
    private boolean multishot_to_8F_queue;
    private boolean store_image_internally;
    private boolean getTemplateFromStoredImage;
    private boolean getTemplateFromLivenessImage;
    private boolean getTemplateFromSecondLivenessImage;
    private boolean secondLiveness_to_multishot_queue;
    private boolean secondLivenessImageAsEnrol;
    /**
     * Extra template format, separate from format. The first constructor sets it to
     * FORMAT_VERIDFP, so it is non-null unless a caller sets null.
     */
    private IBiometricFormats.TemplateFormat additionalTemplateformat;


    private boolean showProcessingScreen;
    private boolean showSwitchHands;


    /**
     * Starts as NONE from the first constructor; it is carried across by the copy constructor.
     */
    private FourFInterface.IndividualFingerCaptured individualFingerCaptured;
    /**
     * Shared by every instance. The first constructor writes it, and so does setRightHandChoice.
     * isRightHand reads it in place of rightHand whenever userSelectedHand or allowUserHandSwitch
     * is true.
     */
    private static boolean rightHandChoice;


    /**
     * Class-wide and mutable. Nothing in this class assigns or reads it, so it holds null until
     * some caller sets it.
     */
    public static IBiometricFormats.TemplateFormat JoinMergeFormat;

    /**
     * The last step writes the shared static choice, so building any new config resets the hand
     * seen by existing configs that read it. For example, config A has allowUserHandSwitch on and
     * setRightHandChoice(false) has been called. Constructing config B with irightHand true then
     * makes A.isRightHand() return true.
     */
    public CaptureConfig(FourFInterface.CaptureType itype, IBiometricFormats.TemplateFormat iformat, boolean irightHand, FourFInterface.LivenessType ilivenessType) {
        format = iformat;
        type = itype;
        rightHand = irightHand;
        livenessType = ilivenessType;
        userSelectedHand = false;
        allowUserHandSwitch = false;
        optimiseMode = FourFInterface.OptimiseMode.NONE;
        storeForMatch = false;
        store_image_internally = false;
        getTemplateFromStoredImage = false;
        getTemplateFromLivenessImage = false;
        getTemplateFromSecondLivenessImage = false;
        secondLiveness_to_multishot_queue = false;
        secondLivenessImageAsEnrol = false;
        showProcessingScreen = false;
        showSwitchHands = false;
        additionalTemplateformat = IBiometricFormats.TemplateFormat.FORMAT_VERIDFP;
        add_to_8F_fuse_queue = false;
        add_to_multishot_fuse_queue = false;
        add_to_thumb_fuse_queue = false;

        storeTemplate_to_8F_queue = false;
        storeTemplate_to_multishot_queue = false;
        multishot_to_8F_queue = false;

        individualFingerCaptured = FourFInterface.IndividualFingerCaptured.NONE;

        // This must come after rightHand is assigned, since it copies that field into the static.
        rightHandChoice = rightHand;
    }

    /**
     * Copies field by field. The shared static hand
     * choice is left untouched.
     */
    public CaptureConfig(CaptureConfig iConfig) {
        // The static choice is not reset here, so a copy with selection or switching on reports
        // the hand choice that was last set, not the source's rightHand.
        format = iConfig.format;
        livenessType = iConfig.livenessType;
        type = iConfig.type;
        optimiseMode = iConfig.optimiseMode;
        rightHand = iConfig.rightHand;
        userSelectedHand = iConfig.userSelectedHand;
        storeAsEnrolTemplate = iConfig.storeAsEnrolTemplate;
        matchAgainstEnrol = iConfig.matchAgainstEnrol;
        matchWithStored = iConfig.matchWithStored;
        storeForMatch = iConfig.storeForMatch;
        allowUserHandSwitch = iConfig.allowUserHandSwitch;
        store_image_internally = iConfig.store_image_internally;
        getTemplateFromLivenessImage = iConfig.getTemplateFromLivenessImage;
        getTemplateFromSecondLivenessImage = iConfig.getTemplateFromSecondLivenessImage;
        secondLiveness_to_multishot_queue = iConfig.secondLiveness_to_multishot_queue;
        secondLivenessImageAsEnrol = iConfig.secondLivenessImageAsEnrol;

        getTemplateFromStoredImage = iConfig.getTemplateFromStoredImage;

        showProcessingScreen = iConfig.showProcessingScreen;
        showSwitchHands = iConfig.showSwitchHands;

        additionalTemplateformat = iConfig.additionalTemplateformat;

        add_to_8F_fuse_queue = iConfig.add_to_8F_fuse_queue;
        add_to_multishot_fuse_queue = iConfig.add_to_multishot_fuse_queue;
        add_to_thumb_fuse_queue = iConfig.add_to_thumb_fuse_queue;

        storeTemplate_to_8F_queue = iConfig.storeTemplate_to_8F_queue;
        storeTemplate_to_multishot_queue = iConfig.storeTemplate_to_multishot_queue;
        multishot_to_8F_queue = iConfig.multishot_to_8F_queue;

        individualFingerCaptured = iConfig. individualFingerCaptured;
    }

    public FourFInterface.LivenessType getLivenessType() {
        return livenessType;
    }
    public FourFInterface.OptimiseMode getOptimiseMode() { return optimiseMode; }



    public IBiometricFormats.TemplateFormat getFormat() {
        return format;
    }



    public FourFInterface.CaptureType getCaptureType() {
        return type;
    }




    /**
     * The shared choice wins when either flag is set. Take rightHand false, allowUserHandSwitch
     * true and rightHandChoice true: the result is true. With both flags false, the result is
     * always the hand given to the constructor or copied from the source.
     */
    public boolean isRightHand(){
        if (userSelectedHand || allowUserHandSwitch)
        {
            return rightHandChoice;
        }
        else
        {
            return rightHand;
        }

    }

    /**
     * Static, so it acts on all configs at once, but only those with userSelectedHand or
     * allowUserHandSwitch set will see the new value.
     */
    public static void setRightHandChoice(boolean irightHandChoice)
    {
        rightHandChoice = irightHandChoice;
    }

    public boolean isStoreForMatch(){ return storeForMatch; }
    public boolean isAllowUserHandSwitch(){ return allowUserHandSwitch; }
    public boolean isStore_image_internally(){ return store_image_internally; }
    public boolean isGetTemplateFromStoredImage(){ return getTemplateFromStoredImage; }

    /**
     * This default is NONE. The mode is stored as given, and null is not rejected.
     */
    public void setOptimiseMode(FourFInterface.OptimiseMode mode){optimiseMode = mode;}
    public void setStoreForMatch(boolean istoreForMatch){storeForMatch = istoreForMatch;}
    /**
     * Writes store_image_internally, the field that isStore_image_internally returns.
     */
    public void setStore_image_interally(boolean store_image_interally){store_image_internally=store_image_interally;}

    public boolean isStoreAsEnrolTemplate() {
        return storeAsEnrolTemplate;
    }


    public void setStoreAsEnrolTemplate(boolean storeAsEnrolTemplate) {
        this.storeAsEnrolTemplate = storeAsEnrolTemplate;
    }



    public void setGetTemplateFromStoredImage(boolean use_stored_image){getTemplateFromStoredImage = use_stored_image;}

    public boolean isMatchWithStored() {
        return matchWithStored;
    }

    public void setMatchWithStored(boolean matchWithStored) {
        this.matchWithStored = matchWithStored;
    }
    /**
     * Turning this on makes isRightHand ignore rightHand and return the shared static choice.
     */
    public void setUserSelectedHand(boolean userSelectedHand) {

        this.userSelectedHand = userSelectedHand;
    }

    /**
     * Like setUserSelectedHand, turning this on makes isRightHand return the shared static choice.
     */
    public void setAllowUserHandSwitch(boolean allowUserHandSwitch) { this.allowUserHandSwitch = allowUserHandSwitch; }

    public boolean isMatchAgainstEnrol() {
        return matchAgainstEnrol;
    }

    public void setMatchAgainstEnrol(boolean matchAgainstEnrol) {
        this.matchAgainstEnrol = matchAgainstEnrol;
    }

    public boolean isShowProcessingScreen() {
        return showProcessingScreen;
    }

    public void setShowProcessingScreen(boolean showProcessingScreen) {
        this.showProcessingScreen = showProcessingScreen;
    }

    public boolean isShowSwitchHands() { return showSwitchHands; }

    public void setShowSwitchHands(boolean showSwitchHands) { this.showSwitchHands = showSwitchHands; }

    public boolean isGetTemplateFromLivenessImage() {
        return getTemplateFromLivenessImage;
    }
    public boolean isGetTemplateFromSecondLivenessImage() {
        return getTemplateFromSecondLivenessImage;
    }

    public void setGetTemplateFromLivenessImage(boolean getTemplateFromLivenessImage) {
        this.getTemplateFromLivenessImage = getTemplateFromLivenessImage;
    }
    public void setGetTemplateFromSecondLivenessImage(boolean getTemplateFromSecondLivenessImage) {
        this.getTemplateFromSecondLivenessImage = getTemplateFromSecondLivenessImage;
    }

    public boolean isAdd_to_8F_fuse_queue() {
        return add_to_8F_fuse_queue;
    }

    public void setAdd_to_8F_fuse_queue(boolean add_to_8F_fuse_queue) {  this.add_to_8F_fuse_queue = add_to_8F_fuse_queue; }

    public boolean isAdd_to_multishot_fuse_queue() {
        return add_to_multishot_fuse_queue;
    }
    public boolean isAdd_to_thumb_fuse_queue() { return add_to_thumb_fuse_queue; }

    public void setAdd_to_multishot_fuse_queue(boolean add_to_multishot_fuse_queue) {  this.add_to_multishot_fuse_queue = add_to_multishot_fuse_queue; }
    public void setAdd_to_thumb_fuse_queue(boolean add_to_thumb_fuse_queue) {  this.add_to_thumb_fuse_queue = add_to_thumb_fuse_queue; }

    /**
     * Returns FORMAT_VERIDFP unless it was changed through the setter or copied from another
     * config.
     */
    public IBiometricFormats.TemplateFormat getAdditionalTemplateformat() {
        return additionalTemplateformat;
    }
    public void setAdditionalTemplateformat(IBiometricFormats.TemplateFormat additionalTemplateformat) { this.additionalTemplateformat = additionalTemplateformat; }


    public boolean isMultishot_to_8F_queue() {
        return multishot_to_8F_queue;
    }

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

    public void setStoreTemplate_to_8F_queue(boolean storeTemplate_to_8F_queue) {
        this.storeTemplate_to_8F_queue = storeTemplate_to_8F_queue;
    }

    public boolean isSecondLivenessImageAsEnrol() {
        return secondLivenessImageAsEnrol;
    }

    public void setSecondLivenessImageAsEnrol(boolean secondLivenessImageAsEnrol) { this.secondLivenessImageAsEnrol = secondLivenessImageAsEnrol;}

    public boolean isSecondLiveness_to_multishot_queue() {
        return secondLiveness_to_multishot_queue;
    }

    public void setSecondLiveness_to_multishot_queue(boolean secondLiveness_to_multishot_queue) { this.secondLiveness_to_multishot_queue = secondLiveness_to_multishot_queue; }
    public FourFInterface.IndividualFingerCaptured getIndividualFingerCaptured() {
        return individualFingerCaptured;
    }

    /**
     * Replaces the NONE default. The value is kept as given, and null is not checked.
     */
    public void setIndividualFingerCaptured(FourFInterface.IndividualFingerCaptured individualFingerCapturedToSet) {
        individualFingerCaptured = individualFingerCapturedToSet;
    }
}
