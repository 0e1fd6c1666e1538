package com.drateria.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.licensing.ILicensingListener;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.IConfiguration;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;
import com.drateria.sdk.model.help.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Orchestrator of the DrateRia SDK
 */

public final class VeridiumSDKImpl implements IVeridiumSDK {

    private final static String LOG_TAG = IVeridiumSDK.class.getName();

    private final static String VERSION_CODE = "3.4.19";
    private final static String VERSION_NAME = "VeridiumSDK v" + VERSION_CODE;

    /**
     * Application context
     */
    private final Context mContext;


    /**
     * Instance unique tag
     */
    private final String instanceTag;

    /**
     * Table with all components available
     */
    private Hashtable<String, MetaBiometricComponent> mComponents;

    /**
     * Model of the SDK
     */
    private IVeridiumSDKModel mModel;

    /**
     * License validation status
     */
    private LicenseStatus licenseResult;

    /**
     * Matcher that replaces the components' own local matching, when set
     */
    private IBiometricMatcher mBiometricMatcher;

    /**
     * SDK Constructor and initialization
     * 
     * @param model
     * @throws LicenseException
     */
    /* package */ VeridiumSDKImpl(IVeridiumSDKModel model) throws LicenseException {
        super();

        // The constructor runs license validation through init. A blank license or a status that
        // does not pass throws LicenseException, so no instance exists without a passing license.
        if (model == null) {
            throw new IllegalArgumentException("Model is null");
        }

        this.mContext = model.getContext();
        if (this.mContext == null) {
            throw new IllegalArgumentException("Context is null");
        }

        // Null for the singleton; newAggregateIntent then leaves out the instance id extra.
        this.instanceTag = model.getTag();

        mModel = model;

        init();
    }

    @Override
    public void init(List<String> identityPartnerKeys) throws LicenseException {
        init();
    }

    @Override
    public void setBiometricMatcher(IBiometricMatcher biometricMatcher) {
        mBiometricMatcher = biometricMatcher;
    }

    @Override
    public IBiometricMatcher getBiometricMatcher() {
        return mBiometricMatcher;
    }

    @Override
    public Intent enroll(String... biometricIDs) {
        return newAggregateIntent("com.drateria.sdk.ENROLL", biometricIDs);
    }

    @Override
    public Intent authenticate(String... biometricIDs) {
        return newAggregateIntent("com.drateria.sdk.AUTHENTICATE", biometricIDs);
    }

    @Override
    public Intent export(String... biometricIDs) {
        return newAggregateIntent("com.drateria.sdk.EXPORT", biometricIDs);
    }

    @Override
    public Intent enrollExport(String... biometricIDs) {
        return newAggregateIntent("com.drateria.sdk.ENROLL_EXPORT", biometricIDs);
    }

    @Override
    public Intent authenticateExport(String... biometricIDs) {
        return newAggregateIntent("com.drateria.sdk.AUTHENTICATE_EXPORT", biometricIDs);
    }

    @Override
    public Intent abort(String aggregationUID) {
        Intent result = newAggregateIntent("com.drateria.sdk.ABORT", null);
        // REORDER_TO_FRONT brings a running BiometricsAggregateActivity forward, so the abort
        // reaches the existing flow instead of stacking a new one.
        result.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return result;
    }

    @Override
    public String[] getAvailableAuthenticatorIds(boolean checkEnrollmentStatus) {
        List<String> data = new ArrayList<String>();
        // Hashtable element order is unspecified, so the returned ids have no fixed order. A
        // component whose check throws is logged and skipped, and the other components are still
        // returned.
        for (MetaBiometricComponent component : Collections.list(mComponents.elements())) {
            try {
                if (component.validatePlatformSupport() && (!checkEnrollmentStatus || component.validateEnrollmentSupport())) {
                    data.add(component.getUID());
                }
            } catch (SDKInitializationException e) {
                e.printStackTrace();
            }
        }
        return data.toArray(new String[data.size()]);
    }

    /**
     * Aggregate intents creator
     * 
     * @param action
     *            - action intent
     * @param biometricIDs
     *            - biometric ids for intent data
     * @return intent for calling
     */
    private Intent newAggregateIntent(String action, String[] biometricIDs) {
        Intent result = new Intent(action);
        // An empty array adds no extra, so the activity treats it the same as no ids.
        if (biometricIDs != null && biometricIDs.length > 0) {
            result.putExtra("com.drateria.sdk.BIOMETRICIDS", biometricIDs);
        }

        if (instanceTag != null) {
            result.putExtra("com.drateria.sdk.INSTANCEUID", instanceTag);
        }

        // Explicit intent
        result.setClass(mContext, BiometricsAggregateActivity.class);
        return result;
    }

    @Override
    public String getVersionName() {
        return VERSION_NAME;
    }

    public static String getVersionCode() {
        return VERSION_CODE;
    }

    /**
     * Validates the license and stores the resolved status
     * @param license
     * @throws LicenseException if the license is null or empty
     */
    private void validateLicence(String license) throws LicenseException {
        // Unlike VeridiumSDK.validateLicence, a blank license here throws rather than being
        // ignored.
        if (license == null || "".equals(license.trim())) {
            throw new LicenseException("License is null or empty");
        } else {
            int exitCode = LicensingWrapper.validateLicence(mContext, license, new ILicensingListener() {

                @Override
                public void onSuccess(String storedLicenseData) {
                    Log.d(LOG_TAG, "Received license validation data=" + storedLicenseData);
                }
            });
            licenseResult = LicenseStatus.resolve(exitCode);
        }
    }

    /**
     * Only SUCCESS, SUCCESS_WITH_GRACE and ALREADY_INITIALIZED pass. Any other resolved status
     * throws with its code.
     */
    private void checkLicenceBeforeMethodCall() throws LicenseException {
        if (licenseResult == LicenseStatus.SUCCESS_WITH_GRACE) {
            Log.i(LOG_TAG, "VeridiumSDK Init with grace period");
        } else if (licenseResult == LicenseStatus.SUCCESS || licenseResult == LicenseStatus.ALREADY_INITIALIZED) {
            Log.d(LOG_TAG, "VeridiumSDK Successful init");
        } else {
            throw new LicenseException("VeridiumSDK failed to init. Code:" + licenseResult.getCode());
        }
    }

    /**
     * SDK initialization
     * 
     * Validates the license and builds the table of components
     * detected from the configuration
     */
    private void init() throws LicenseException {
        // SDK init
        String sdkLicense = mModel.getLicense();
        validateLicence(sdkLicense);
        checkLicenceBeforeMethodCall();

        // Get modules configuration
        IConfiguration conf = mModel.getConfiguration();

        // Detect modules from configuration
        MetaBiometricComponent[] detectedComponents = conf.detectComponents();

        // Keyed by UID. If two components share a UID, the later one replaces the earlier.
        // Hashtable rejects null keys and values.
        mComponents = new Hashtable<>(detectedComponents.length);
        for (MetaBiometricComponent component : detectedComponents) {
            mComponents.put(component.getUID(), component);
        }
    }

    @Override
    public MetaBiometricComponent[] getProvisionList(String[] biometricsIDs, boolean forAuthentication) throws SDKInitializationException {

        // Explicit ids keep the caller's order. Unknown ids and components without platform
        // support are dropped without error, and a repeated id is added twice.
        List<MetaBiometricComponent> provisionList = new ArrayList<MetaBiometricComponent>(mComponents.size());
        boolean customProvisionList = false;
        if (biometricsIDs != null && biometricsIDs.length > 0) {
            customProvisionList = true;

            for (String biometricID : biometricsIDs) {
                MetaBiometricComponent originalComponent = mComponents.get(biometricID);
                if (originalComponent != null) {
                    if (originalComponent.validatePlatformSupport()) {
                        provisionList.add(new MetaBiometricComponent(originalComponent));
                    }
                }
            }
        } else {
            for (MetaBiometricComponent originalComponent : Collections.list(mComponents.elements())) {
                if (originalComponent.validatePlatformSupport()) {
                    provisionList.add(new MetaBiometricComponent(originalComponent));
                }
            }
        }

        // This can add roots the caller did not ask for when enrolling, and can drop requested
        // roots when authenticating.
        List<MetaBiometricComponent> parsedBiometricsList = validateBiometricDependencies(provisionList, forAuthentication);

        MetaBiometricComponent[] result = new MetaBiometricComponent[parsedBiometricsList.size()];
        for (int i = 0; i < parsedBiometricsList.size(); i++) {
            result[i] = parsedBiometricsList.get(i);
        }

        // Only the default list is sorted, so an explicit request keeps its order, with dependents
        // placed after their roots.
        if (!customProvisionList) {
            result = MetaBiometricsOrderHelper.sortComponents(result);
        }

        return result;
    }


    /**
     * Validate biometric dependencies from provision list
     * Add any missing root component automatically to the provision list
     * @param provisionList - initial list of components
     * @param forAuthentication - flag defining if validation is used for Enroll or Auth
     * @return - final list of components
     */
    private List<MetaBiometricComponent> validateBiometricDependencies(List<MetaBiometricComponent> provisionList, boolean forAuthentication) throws SDKInitializationException{
        List<MetaBiometricComponent> finalProvisionList = new ArrayList<MetaBiometricComponent>();
        List<MetaBiometricComponent> secondaryBiometricsList = new ArrayList<MetaBiometricComponent>();

        //separate root components from secondary components
        for(MetaBiometricComponent component: provisionList){
            // A null or whitespace dependency marks a root component.
            if(StringHelper.isNullOrWhiteSpace(component.getDependency())) {
                finalProvisionList.add(component);
            } else {
                secondaryBiometricsList.add(component);
            }
        }

        return getParsedProvisionList(finalProvisionList, secondaryBiometricsList, forAuthentication);
    }


    /**
     * Validate secondary components dependencies and add required missing root components
     * @param finalProvisionList - list with all root components
     * @param secondaryBiometricsList - list with all secondary biometrics
     * @param forAuthentication - flag defining if validation is used for Enroll or Auth
     * @return - final list of components
     */
    private List<MetaBiometricComponent> getParsedProvisionList(List<MetaBiometricComponent> finalProvisionList,
                                                                List<MetaBiometricComponent> secondaryBiometricsList, boolean forAuthentication) throws SDKInitializationException {
        // Each secondary is either placed or throws, so the loop ends. Removing at currentIndex
        // shifts the next item into that slot, which this pass then skips; a later pass of the
        // while picks it up.
        while(secondaryBiometricsList.size() > 0) {
            for (int currentIndex = 0; currentIndex < secondaryBiometricsList.size(); currentIndex++) {
                //flag used to validate if component is missing dependency
                boolean validDependency = false;

                MetaBiometricComponent secondaryBiometric =  secondaryBiometricsList.get(currentIndex);
                // Example for authentication with root A and dependent B both requested: [A]
                // becomes [A, B], then A is removed, leaving [B]. Enrollment keeps [A, B].
                if (componentHasValidDependency(secondaryBiometric, finalProvisionList)) {
                    finalProvisionList.add(secondaryBiometric);
                    secondaryBiometricsList.remove(currentIndex);
                    validDependency = true;

                    //in authentication flow the root component is removed from the list
                    if(forAuthentication){
                        for(int i=0; i< finalProvisionList.size(); i++){
                            MetaBiometricComponent finalComponent = finalProvisionList.get(i);
                            String rootUID = finalComponent.getUID();
                            if(secondaryBiometric.getDependency().equals(rootUID)) {
                                finalProvisionList.remove(i);
                            }
                        }
                    }

                } else {
                    // The root was not requested but is known to the table. Enrollment adds it, if
                    // supported, just before the dependent; authentication adds only the dependent.
                    String dependencyUID = secondaryBiometric.getDependency();
                    if (mComponents.containsKey(dependencyUID)) {
                        //root component is added only for enrollment
                        if(!forAuthentication) {
                            MetaBiometricComponent rootComponent = new MetaBiometricComponent(mComponents.get(dependencyUID));
                            if (rootComponent.validatePlatformSupport()) {
                                componentHasValidDependency(secondaryBiometric, Collections.singletonList(rootComponent));
                                finalProvisionList.add(rootComponent);
                            }
                        }
                        finalProvisionList.add(secondaryBiometric);
                        secondaryBiometricsList.remove(currentIndex);

                        validDependency = true;
                    }
                }
                //throw exception if required dependency is missing
                if(!validDependency){
                    // A dependency missing from the component table fails the whole provision
                    // list.
                    throw new SDKInitializationException("Required dependency '" + secondaryBiometric.getDependency() + "' for '" + secondaryBiometric.getUID() + "' biometric not found !");
                }
            }
        }

        return finalProvisionList;
    }

    /**
     * Validate if specific component has valid dependency from current approved components
     * @param component - secondary component to be validated
     * @param availableDependencies - current added dependencies
     * @return boolean
     */
    private boolean componentHasValidDependency(MetaBiometricComponent component, List<MetaBiometricComponent> availableDependencies) throws SDKInitializationException{
        // The first root with a matching UID decides the result. An optional root with a mandatory
        // dependent throws instead of returning.
        for(MetaBiometricComponent dependency: availableDependencies){
            if(component.getDependency().equals(dependency.getUID())){
                if(dependency.isOptional() && !component.isOptional()){
                    throw new SDKInitializationException("Mandatory component '" + component.getUID() + "' requires root component '" + dependency.getUID() + "' to be mandatory also.");
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public MetaBiometricComponent resolveComponent(String biometricID) {
        // Returns null for an unknown id. A null id throws NullPointerException from Hashtable.
        if (mComponents.containsKey(biometricID)) {
            return new MetaBiometricComponent(mComponents.get(biometricID));
        }
        return null;
    }

    /* - Accessors - */

    /**
     * Get SDK model
     * 
     * @return model
     */
    public IVeridiumSDKModel getModel() {
        return mModel;
    }
}
