/*
 * Describes one biometric component: its uid, whether it is optional, a dependency, an optional
 * validator class name and the Intent used to launch it. It is built either from explicit values
 * or by parsing a comma-separated config of key=value parts. Only optional components can have
 * their enabled flag turned off. The two validate methods load the named validator by reflection
 * and throw SDKInitializationException for a missing capability only when the component is
 * required.
 */
package com.drateria.sdk.model.domain;

import android.content.Intent;

import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.ArrayHelper;
import com.drateria.sdk.model.help.StringHelper;

public class MetaBiometricComponent {

    private static final String EMPTY_STRING = "";
    private static final String DEFAULT_PARAM_DELIMITER = "=";

    private final String uid;
    private final boolean optional;
    /**
     * The only field that can change after construction, and setEnabled guards it.
     */
    private boolean enabled = true;
    private final String dependency;
    private final String validatorClassName;
    private final Intent intent;

    /**
     * Constructor for copying existing component
     */
    public MetaBiometricComponent(MetaBiometricComponent component) {
        // The copy shares the same Intent object, and enabled is not carried over, so a copy of a
        // disabled component starts enabled.
        this(component.uid,component.intent,component.optional,component.dependency,component.validatorClassName);
    }

    public MetaBiometricComponent(String uid, Intent intent, boolean optional, String dependency, String validator) {
        this.uid = uid;
        this.intent = intent;
        this.optional = optional;
        this.dependency = dependency;
        validatorClassName = validator;
    }

    public MetaBiometricComponent(String config, Intent intent) {

        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        this.intent = intent;
        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        String[] params = config.split(",");

        for (int i = 0; i < params.length; i++) {
            params[i] = params[i].trim();
        }

        this.uid = extractParamValue("uid", params, DEFAULT_PARAM_DELIMITER);

        // A missing or blank uid is rejected here, so a component parsed from config always has a
        // non-blank uid for hashCode to use.
        if (StringHelper.isNullOrWhiteSpace(this.uid)) {
            throw new IllegalStateException("Could not extract UID");
        }

        String isOptional = extractParamValue("optional", params, DEFAULT_PARAM_DELIMITER);
        // Optional is false when the value is absent or blank. Otherwise Boolean.parseBoolean
        // counts only a case-insensitive "true", so "yes" gives false.
        this.optional = !StringHelper.isNullOrWhiteSpace(isOptional) && Boolean.parseBoolean(isOptional);
        this.validatorClassName = extractParamValue("validator", params, DEFAULT_PARAM_DELIMITER);
        this.dependency = extractParamValue("dependency", params, DEFAULT_PARAM_DELIMITER);
    }

    private String extractParamValue(String paramName, String[] params, String valueDelimiter) {

        if (params == null || StringHelper.isNullOrWhiteSpace(paramName) || StringHelper.isNullOrWhiteSpace(valueDelimiter)) {
            throw new IllegalArgumentException("ERR");
        }

        // The matching part comes from ArrayHelper.findFirstPrefixInStrArr, and a null or blank
        // match means the parameter is absent.
        String argument = ArrayHelper.findFirstPrefixInStrArr(paramName, params);

        if (argument == null || "".equals(argument = argument.trim())) {
            return null;
        }

        // For the part "uid=face", splitting on '=' gives ["uid", "face"] and returns "face".
        // "uid=" gives only ["uid"] and returns null, and "key=a=b" returns just "a".
        String[] keyAndValue = argument.split(valueDelimiter);
        if (keyAndValue.length < 2) {
            return null;
        }
        return keyAndValue[1].trim();
    }

    public Intent createIntent(String action) {
        // The stored Intent is copied first, so setting the action leaves the template unchanged
        // for later calls.
        Intent r = new Intent(intent);
        r.setAction(action);
        return r;
    }

    public String getUID() {
        return uid;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Enabling is always allowed. Disabling a component that is not optional throws
        // IllegalAccessError and leaves enabled unchanged.
        if (!enabled && !this.optional) {
            throw new IllegalAccessError("Attempting to disable non-optional component.");
        }

        this.enabled = enabled;
    }
    
    public boolean validatePlatformSupport() throws SDKInitializationException {
        if (StringHelper.isNullOrWhiteSpace(validatorClassName)) {
            return true;
        }

        try {
            // The validator class is instantiated through its no-argument constructor and cast to
            // IBiometricsValidator. Reflection failures return false, even for a required
            // component, instead of throwing SDKInitializationException.
            Class validatorClass = Class.forName(validatorClassName);
            IBiometricsValidator v = (IBiometricsValidator) validatorClass.newInstance();
            boolean componentIsValid = v.isAvailable();
            // Available returns true, unavailable and optional returns false, and unavailable and
            // required throws.
            if (!isOptional() && !componentIsValid) {
                throw new SDKInitializationException("Required biometric component [" + this.getUID() + "] not supported !");
            }
            return componentIsValid;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean validateEnrollmentSupport() throws SDKInitializationException {
        if (StringHelper.isNullOrWhiteSpace(validatorClassName)) {
            return true;
        }

        try {
            // Same loading steps as validatePlatformSupport, but the check is
            // isEnrollmentSupported, and an InstantiationException returns false without printing
            // a stack trace.
            Class validatorClass = Class.forName(validatorClassName);
            IBiometricsValidator v = (IBiometricsValidator) validatorClass.newInstance();
            boolean componentIsValid = v.isEnrollmentSupported();
            if (!isOptional() && !componentIsValid) {
                throw new SDKInitializationException("Required biometric component [" + this.getUID() + "] not supported !");
            }
            return componentIsValid;
        } catch (InstantiationException e) {
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }

    }

    public String getDependency() {
        return dependency;
    }

    @Override
    public int hashCode() {
        // The hash depends on uid alone, so components with the same uid hash alike whatever their
        // other fields.
        return this.uid.hashCode();
    }

    @Override
    public String toString() {
        return "MetaBiometricComponent{" +
                " uid='" + uid + '\'' +
                ", optional=" + optional +
                ", enabled=" + enabled +
                ", dependency=" + dependency +
                '}';
    }
}
