package com.drateria.sdk.fourf;

import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.fourf.ui.FourFAgentUIFragment;
import com.drateria.sdk.fourf.ui.FourFUIFragment;
import com.drateria.sdk.model.data.persistence.IKVStore;

/**
 * The 4F component activity the library manifest declares: shows the 4F fragment (the agent one in
 * agent mode) and keeps the templates in the persistence of the SDK instance that started it, so an
 * enrolment is there for a later authentication.
 */
public class DefaultFourFBiometricsActivity extends FourFBiometricsActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected FourFUIFragment fragmentToShow() {
        return ExportConfig.getAgentMode() ? new FourFAgentUIFragment() : new FourFUIFragment();
    }

    @Override
    protected IKVStore openStorage() {
        return ((VeridiumSDKImpl) mBiometricSDK).getModel().openPersistence("4F");
    }
}
