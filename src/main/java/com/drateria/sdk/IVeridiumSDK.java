/*
 * Declares the SDK's public contract: integer result codes, manifest meta-data keys, Intent action
 * and extra-key strings, and methods that build Intents for enroll, authenticate, export and abort
 * flows. Every action and extra key shares the "com.drateria.sdk." prefix. init receives a list of
 * partner keys and can fail with SDKInitializationException or LicenseException. The biometric
 * matcher is set and read through a paired setter and getter.
 */
package com.drateria.sdk;

import android.content.Intent;

import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;

import java.util.List;

public interface IVeridiumSDK {

    /**
     * These match Android's Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so they can be
     * compared directly with activity result codes.
     */
    int RESULT_OK = -1;
    int RESULT_CANCELED = 0;
    int RESULT_FAILED = 4;
    /**
     * The two codes below sit at the int extremes, so they cannot collide with the small codes
     * above.
     */
    int RESULT_ERROR = Integer.MIN_VALUE;
    int RESULT_BIOMETRIC_PROCESS_ALREADY_COMPLETED = Integer.MAX_VALUE;

    String MANIFEST_META_KEY_LICENSE = "com.drateria.sdk.LICENSE";
    String MANIFEST_META_KEY_CONFIG = "com.drateria.sdk.CONFIG";
    String MANIFEST_META_KEY_ACTIVITY_CONFIG = "com.drateria.sdk.component.config";

    String MANIFEST_ACTIVITY_META_PARAM_UID = "uid";
    String MANIFEST_ACTIVITY_META_PARAM_OPTIONAL = "optional";
    String MANIFEST_ACTIVITY_META_PARAM_VALIDTATOR_CLASS = "validator";
    String MANIFEST_ACTIVITY_META_PARAM_DEPENDENCY = "dependency";

    /**
     * All extra keys share the "com.drateria.sdk." prefix, which keeps them apart from other
     * extras on the same Intent.
     */
    String EXTRA_KEY_ERRORMSG = "com.drateria.sdk.ERRORMSG";
    String EXTRA_KEY_BIOMETRICIDS = "com.drateria.sdk.BIOMETRICIDS";
    String EXTRA_KEY_INSTANCEUID = "com.drateria.sdk.INSTANCEUID";
    String EXTRA_KEY_REASON = "com.drateria.sdk.REASON";

    String EXTRA_KEY_EXTERNAL_PARAMETERS = "com.drateria.sdk.EXTERNAL_PARAMETERS";

    String ACTION_ENROLL = "com.drateria.sdk.ENROLL";
    String ACTION_AUTHENTICATE = "com.drateria.sdk.AUTHENTICATE";

    String ACTION_EXPORT = "com.drateria.sdk.EXPORT";
    String ACTION_ENROLL_EXPORT = "com.drateria.sdk.ENROLL_EXPORT";
    String ACTION_AUTHENTICATE_EXPORT = "com.drateria.sdk.AUTHENTICATE_EXPORT";

    String ACTION_ABORT = "com.drateria.sdk.ABORT";

    String EXTRA_KEY_REQUEST_EXTRAS = "com.drateria.sdk.REQUESTEXTRAS";
    String EXTRA_KEY_RESULTDATA = "com.drateria.sdk.RESULTDATA";

    String EXTRA_TRANSACTION_SIGNING_METADATA = "com.drateria.sdk.TX_SIGNING_METADATA";

    String EXTRA_KEY_UUID = "com.drateria.sdk.UUID";
    String EXTRA_KEY_TRANSACTION_TEXT = "com.drateria.sdk.TRANSACTION_TEXT";
    String EXTRA_KEY_ALGORITHM = "com.drateria.sdk.ALGORITHM";
    String EXTRA_KEY_AUTHENTICATION_DATA = "com.drateria.sdk.AUTHENTICATION_DATA";
    String EXTRA_KEY_SIGNED_TRANSACTION_TEXT = "com.drateria.sdk.SIGNED_TRANSACTION_TEXT";
    String EXTRA_KEY_STATUS_KEY_DISAPPEARED_PERMANENTLY = "com.drateria.sdk.KEY_DISAPPEARED_PERMANENTLY";
    String EXTRA_KEY_IS_USER_AUTHENTICATION_REQUIRED = "com.drateria.sdk.IS_USER_AUTHENTICATION_REQUIRED";
    //Extra for optional information like an error code
    String EXTRA_KEY_ERROR_CODE = "com.drateria.sdk.ERROR_CODE";

    void init(List<String> identityPartnerKeys) throws SDKInitializationException, LicenseException;

    String getVersionName();

    /**
     * Varargs, so a call may pass zero, one or many biometric IDs; the four methods below take the
     * same form.
     */
    Intent enroll(String... biometricIds);

    Intent authenticate(String... biometricIds);

    Intent enrollExport(String... biometricIds);

    Intent export(String... biometricIds);

    Intent authenticateExport(String... biometricIds);

    /**
     * Unlike the other Intent builders, this one takes a destination package name rather than
     * biometric IDs.
     */
    Intent abort(String destinationPackage);

    String[] getAvailableAuthenticatorIds(boolean exported);

    MetaBiometricComponent resolveComponent(String uid);

    /**
     * Takes a plain array rather than varargs, plus the forAuthentication flag. Unlike
     * resolveComponent, it declares SDKInitializationException.
     */
    MetaBiometricComponent[] getProvisionList(String[] biometricsIDs, boolean forAuthentication) throws SDKInitializationException;

    void setBiometricMatcher(IBiometricMatcher biometricMatcher);

    IBiometricMatcher getBiometricMatcher();
}
