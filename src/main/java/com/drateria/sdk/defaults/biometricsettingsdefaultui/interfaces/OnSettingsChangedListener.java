package com.drateria.sdk.defaults.biometricsettingsdefaultui.interfaces;

/**
 * Told by BiometricSettingsFragment after each change a user makes to its switches.
 */
public interface OnSettingsChangedListener {

    void onSettingsChanged();
}
