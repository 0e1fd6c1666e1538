/*
 * Validates the licence, copies the guide_images asset tree into the app's private files
 * directory, starts the native engine through FourFLoader's process-wide singleton, and identifies
 * the module as "4E". A licence must be supplied through the constructor or setLicense before
 * initializeModule runs. Any failure reaches the caller as an SDKInitializationException,
 * including an Error thrown by the loader.
 */
package com.drateria.sdk.fourfexport;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.fourfintegrationexport.FourFLoader;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.AssetsHelper;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;

import java.io.File;

public class VeridiumSDKFourExportFInitializer implements IVeridiumSDKModuleInitializer {

    private static final String LOG_TAG = VeridiumSDKFourExportFInitializer.class.getSimpleName();

    private static final String GUIDE_IMAGES = "guide_images";


    /**
     * Starts empty, so an instance from the no-argument constructor fails initializeModule until
     * setLicense is called; TextUtils.isEmpty treats null the same as empty.
     */
    private String licence = "";
    public VeridiumSDKFourExportFInitializer() {
        super();
    }
    public VeridiumSDKFourExportFInitializer(String lic) {
        licence = lic;
    }

    @Override
    public String getId() {
        return "4E";
    }

    @Override
    public void initializeModule(Context appContext) throws SDKInitializationException {
        try {
            if(TextUtils.isEmpty(licence)){
                throw new SDKInitializationException("4F Export Licence is null or empty");
            }
            AssetManager assetManager = appContext.getAssets();
            String rootDir = appContext.getFilesDir().getAbsolutePath();

            // The guide images are copied into the app's files directory.
            AssetsHelper.copyAssetFileOrDir(assetManager, GUIDE_IMAGES, rootDir +
                    File.separator + GUIDE_IMAGES);

            //init the 4F Loader
            FourFLoader.safeStaticLoading(appContext, licence);
            // This line is reached only after the loader succeeded, because a failed native init
            // throws before it.
            MetaBiometricsOrderHelper.next(new String[]{"4E"});

        } catch (Throwable e) {

            // Errors, such as those FourFLoader throws on a failed init, are rewrapped with their
            // message only. This module's own exceptions pass through unchanged, and any other
            // throwable becomes the cause of a new exception.
            if(e instanceof Error){
                throw new SDKInitializationException(e.getMessage());
            }else  if (e instanceof SDKInitializationException) {
                throw (SDKInitializationException) e;
            }else {
                throw new SDKInitializationException(e);
            }
        }
    }

    /**
     * Replaces any licence given to the constructor; it takes effect only if called before
     * initializeModule, the one place the licence is read.
     */
    public void setLicense(String license){
        this.licence = license;
    }

    @Override
    public String getVersion() {
        return FourFExportInterface.PUBLIC_VERSION;
    }
}
