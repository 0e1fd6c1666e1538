/*
 * Activity base that, on creation, looks up the SDK instance named by the intent's MUID extra and
 * resolves the biometric component named by its "uid" extra. The remaining methods classify the
 * run by comparing the intent action with fixed action strings, which subclasses use to pick
 * behaviour and analytics events.
 */
package com.drateria.sdk.support;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.core.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.support.base.VeridiumBaseActivity;

public class BiometricBaseActivity extends VeridiumBaseActivity {

    /**
     * Set in onCreate; stays null if getMultiton throws a LicenseException.
     */
    protected IVeridiumSDK mBiometricSDK;
    /**
     * Set in onCreate; stays null after a license failure, since that path only shows a toast.
     */
    protected MetaBiometricComponent meta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        try {

            String muid = intent.getStringExtra("com.drateria.sdk.MUID");
            mBiometricSDK = VeridiumSDK.getMultiton(muid);
            // we HAVE TO have the component UID now
            String biometricUID = intent.getStringExtra("uid");
            meta = mBiometricSDK.resolveComponent(biometricUID);
            if (meta == null) {
                // An unknown component is fatal, while a license failure below only shows a toast
                // and lets the activity keep running.
                throw new IllegalStateException("Could not resolve biometric component for UID " + biometricUID);
            }

        } catch (LicenseException e) {
            e.printStackTrace();
            Toast.makeText(this, "License is invalid!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each check is an exact string match, and a null action makes every one of them false.
     */
    protected boolean isEnrollment() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.ENROLL".equals(action);
    }

    protected boolean isEnrollExport() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.ENROLLEXPORT".equals(action);
    }

    protected boolean isAuthentication() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.AUTHENTICATE".equals(action);
    }

    protected boolean isAuthenticationExport() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(action);
    }

    protected boolean isCapture() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.CAPTURE".equals(action);
    }

    protected boolean isCapture8F() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.CAPTURE8F".equals(action);
    }

    protected boolean isCapture2THUMB() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.CAPTURE2THUMB".equals(action);
    }

    protected boolean isCaptureTHUMB() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.CAPTURETHUMB".equals(action);
    }

    protected boolean isCaptureIndividualF() {
        String action = getIntent().getAction();
        return "com.drateria.sdk.CAPTUREINDIVIDUALF".equals(action);
    }
}
