/*
 * Stand-in for com.drateria.sdk.client.api.DrateRiaClient of the ID client library (not to be
 * had). Only the members VeridiumIDSDK calls: the constructor and getModel;
 * the status listener is not called here.
 */
package com.drateria.sdk.client.api;

import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.listeners.IDrateRiaStatusListener;

public class DrateRiaClient {
    private final IVeridiumIDSDKModel model;

    public DrateRiaClient(IVeridiumIDSDKModel model, IDrateRiaStatusListener statusListener) {
        this.model = model;
    }

    public IVeridiumIDSDKModel getModel() {
        return model;
    }
}
