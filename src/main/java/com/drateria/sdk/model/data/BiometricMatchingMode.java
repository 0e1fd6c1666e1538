/*
 * Four matching modes, internal or external, each in a whole or split form.
 */
package com.drateria.sdk.model.data;

public enum BiometricMatchingMode {

    INTERNAL,
    INTERNAL_SPLIT,
    EXTERNAL_SPLIT,
    EXTERNAL

}
