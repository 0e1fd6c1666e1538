package com.drateria.sdk.drateria;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IVeridiumIDSDKModel;

/**
 * Builds the ID model on top of the biometrics model for one endpoint.
 */
public interface IVeridiumIDSDKModelFactory {
    // we need to instantiate a model with an endpoint
    IVeridiumIDSDKModel createModel(IVeridiumSDKModel vsdkModel, IDrateRiaEndpointConfiguration config);
}
