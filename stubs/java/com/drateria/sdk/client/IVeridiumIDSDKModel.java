/*
 * Stand-in for com.drateria.sdk.client.IVeridiumIDSDKModel of the ID client library (not to be
 * had). Only the members VeridiumIDSDK calls.
 */
package com.drateria.sdk.client;

import com.drateria.sdk.model.biometrics.packaging.IBiometricTemplatePackager;

import java.util.Map;

public interface IVeridiumIDSDKModel {
    void addPackagers(Map<String, IBiometricTemplatePackager> packagers);

    void hardReset();
}
