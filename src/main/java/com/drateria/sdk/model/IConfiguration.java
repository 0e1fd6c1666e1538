/*
 * Source of the biometric components an application makes available.
 */
package com.drateria.sdk.model;

import com.drateria.sdk.model.domain.MetaBiometricComponent;

public interface IConfiguration {

    MetaBiometricComponent[] detectComponents();
}
