/*
 * On creation, binds the activity to an SDK instance and a biometric component named by the
 * launching intent. It also offers checks that tell which operation the intent's action requested.
 */
package com.drateria.sdk.support;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.support.base.VeridiumBaseActivity;

public class BiometricBaseActivity extends VeridiumBaseActivity {

    /**
     * Selected by the "com.drateria.sdk.INSTANCEUID" intent extra.
     */
    protected IVeridiumSDK mBiometricSDK;
    // resolved in onCreate from the "uid" intent extra.
    protected MetaBiometricComponent meta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // A LicenseException here is caught below, leaving mBiometricSDK and meta unset; an
            // unresolved component instead throws out of onCreate.
            mBiometricSDK = VeridiumSDK.getMultiton(intent
                    .getStringExtra("com.drateria.sdk.INSTANCEUID"));
            String biometricUID = intent.getStringExtra("uid");
            meta = mBiometricSDK.resolveComponent(biometricUID);
            if (meta == null) {
                throw new IllegalStateException("Could not resolve biometric component for UID "
                        + biometricUID);
            }
        } catch (LicenseException e) {
            // A license failure is only shown as a short toast, and the activity keeps running
            // without an SDK instance.
            e.printStackTrace();
            Toast.makeText(this, "License is invalid!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each check compares the intent action exactly, so at most one of them is true for a given
     * intent.
     */
    protected boolean isEnrollment() {
        return "com.drateria.sdk.ENROLL".equals(getIntent().getAction());
    }

    protected boolean isAuthentication() {
        return "com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction());
    }

    protected boolean isExport() {
        return "com.drateria.sdk.EXPORT".equals(getIntent().getAction());
    }

    protected boolean isEnrollExport() {
        return "com.drateria.sdk.ENROLL_EXPORT".equals(getIntent().getAction());
    }

    protected boolean isAuthenticationExport() {
        return "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(getIntent().getAction());
    }
}
