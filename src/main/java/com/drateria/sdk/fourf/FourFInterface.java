package com.drateria.sdk.fourf;

/**
 * Constants describing the FourF integration.
 */
public interface FourFInterface {
    String UID = "4F";
    /**
     * Reading this constant loads FourFIntegrationWrapper and its native library first, because
     * the value comes from a native call.
     */
    String PUBLIC_VERSION = FourFIntegrationWrapper.version();
    boolean IS_FOURFLIVENESS_SUPPORTED = true;
}
