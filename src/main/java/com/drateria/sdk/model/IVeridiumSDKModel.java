/*
 * Supplies the SDK license string and the component configuration source.
 */
package com.drateria.sdk.model;

public interface IVeridiumSDKModel {

    String getLicense();

    IConfiguration getConfiguration();

}
