/*
 * The three packaging formats, FULL, ENCRYPTED_VC and NONE, as plain constants with no data.
 */
package com.drateria.sdk.model.domain;

public enum PackagingFormat {

    FULL,
    ENCRYPTED_VC,
    NONE

}
