/*
 * Keeps one client facade per server URL, built from endpoint settings registered by URL and by
 * push sender ID. init must run first: it sets up the biometrics layer and stores the model
 * factory that getInstance requires. registerEndpoint stores one configuration object under both
 * its URL and its push sender ID, so resolveInstance can go from push ID to URL to cached
 * instance. Each new instance combines the biometrics multiton for its URL with a model from the
 * stored factory, and that model receives every packager registered so far.
 */
package com.drateria.sdk.drateria;

import android.content.Context;
import android.util.Log;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.IVeridiumSDKModelFactory;
import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.listeners.IDrateRiaStatusListener;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.biometrics.packaging.IBiometricTemplatePackager;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.StringHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VeridiumIDSDK {

    private static final String LOG_TAG = VeridiumIDSDK.class.getName();

    /**
     * Cached facades keyed by endpoint URL, the same key used in configs.
     */
    private static final Map<String, VeridiumIDSDK> sInstances = Collections.synchronizedMap(new HashMap<>());

    // url, config
    private static Map<String, IDrateRiaEndpointConfiguration> configs = Collections.synchronizedMap(new HashMap<String, IDrateRiaEndpointConfiguration>());

    // pushId, config
    private static Map<String, IDrateRiaEndpointConfiguration> pushMappings = Collections.synchronizedMap(new HashMap<String, IDrateRiaEndpointConfiguration>());

    // biometricUid, packager
    private static Map<String, IBiometricTemplatePackager> packagers = Collections.synchronizedMap(new HashMap<String, IBiometricTemplatePackager>());

    private DrateRiaClient drateRiaClient;
    private IVeridiumSDK biometricsSDK;

    private static IVeridiumIDSDKModelFactory sVIDModelFactory;

    /**
     * We need to explicitly pass the factories.
     */
    public static void init(Context appContext, IVeridiumSDKModelFactory modelFactory, IVeridiumIDSDKModelFactory vidModelFactory, IVeridiumSDKModuleInitializer... vidModuleInitializers) throws SDKInitializationException {
        // The application context, not the given one, is handed on, so an activity passed here is
        // not the one stored.
        if(appContext == null)
            throw new IllegalArgumentException("appContext is null");
        VeridiumSDK.init(appContext.getApplicationContext(), modelFactory, vidModuleInitializers);
        // Set only after VeridiumSDK.init returns; if that throws, the factory stays unset and
        // getInstance keeps failing with "Must initialize first."
        sVIDModelFactory = vidModelFactory;
    }

    public static VeridiumIDSDK resolveInstance(String pushID) throws LicenseException {

        IDrateRiaEndpointConfiguration endpointConfig = resolveEndpointByPushID(pushID);
        // Passes a null status listener, and if an instance for this URL already exists it is
        // returned as is.
        if(endpointConfig != null && endpointConfig.getURL() != null)
            return getInstance(endpointConfig.getURL(), null);
        else
            throw new IllegalStateException("Unable to resolve pushID " + pushID);
    }

    public static IDrateRiaEndpointConfiguration getConfig(String url){
        if(configs.containsKey(url)){
            return configs.get(url);
        }else{
            return null;
        }
    }

    public static IDrateRiaEndpointConfiguration resolveEndpointByPushID(String pushId) {
        if(pushMappings.containsKey(pushId)){
            return pushMappings.get(pushId);
        }else{
            return null;
        }
    }

    /**
     * Replaces any earlier config for url and any earlier mapping for pushSenderID, with both maps
     * pointing at the same new config object.
     */
    public static void registerEndpoint(String pushSenderID, String url, String sslCertAlias, String sslCertPass, String... knownServerKeys){

        if (url == null || "".equals(url)) {
            throw new IllegalArgumentException("Invalid URL");
        }
        // Rejects a null or blank alias; the password is not checked.
        if (sslCertAlias == null || StringHelper.isNullOrWhiteSpace(sslCertAlias) || StringHelper.isNullOrWhiteSpace(sslCertAlias)) {
            throw new IllegalArgumentException("Invalid SSL config");
        }
        if (knownServerKeys == null) {
            throw new IllegalArgumentException("Server public key is null");
        }
        // An empty key list is accepted and only logged.
        if (knownServerKeys.length == 0) {
            Log.d(LOG_TAG, "Server public key is empty");
        }

        if (configs.containsKey(url)) {
            Log.w(LOG_TAG, "Replacing configuration for " + url);
            configs.remove(url);
        }

        IDrateRiaEndpointConfiguration config = new IDrateRiaEndpointConfiguration(url, sslCertAlias, sslCertPass, knownServerKeys);
        configs.put(url, config);

        if (pushMappings.containsKey(pushSenderID)) {
            pushMappings.remove(pushSenderID);
        }
        pushMappings.put(pushSenderID, config);
        // A cached facade for this URL is dropped and its model hard reset, so the next
        // getInstance builds a fresh client with the new config.
        if(sInstances.containsKey(url)) {
            Log.w(LOG_TAG, "Configuration changed for " + url + " but the previous client instance could have been exposed");
            ((VeridiumIDSDK) sInstances.remove(url))
                    .getDrateRiaClient()
                    .getModel()
                    .hardReset();
        }
    }

    /**
     * Another push ID mapped to the same config keeps its mapping, though the config and cached
     * instance for that URL are removed here without a hard reset.
     */
    public static void unregisterEndpoint(String pushSenderID) {
        IDrateRiaEndpointConfiguration config = pushMappings.remove(pushSenderID);
        if (config != null) {
            configs.remove(config.getURL());
            sInstances.remove(config.getURL());
        }
    }

    /**
     * Same registration with an empty key list; any cached facade for url is left in place.
     */
    public static void registerEndpoint(String pushSenderID, String url, String defaultSslCert, String defaultSslCertPass){
        if(url == null || "".equals(url))
            throw new IllegalArgumentException("Invalid URL");
        if(defaultSslCert == null || StringHelper.isNullOrWhiteSpace(defaultSslCert) || StringHelper.isNullOrWhiteSpace(defaultSslCert))
            throw new IllegalArgumentException("Invalid SSL config");

        // do we already have config?
        if(configs.containsKey(url)){
            configs.remove(url);
        }

        IDrateRiaEndpointConfiguration config = new IDrateRiaEndpointConfiguration(url, defaultSslCert, defaultSslCertPass, new String[0]);
        configs.put(url, config);

        // do we already have this mapping?
        if(pushMappings.containsKey(pushSenderID)){
            pushMappings.remove(pushSenderID);
        }
        pushMappings.put(pushSenderID,config);
    }

    /**
     * Null entries inside the array reach registerPackager, which calls a method on each one.
     */
    public static void registerPackagers(IBiometricTemplatePackager... packagers){
        if(packagers != null){
            for(IBiometricTemplatePackager pack : packagers){
                registerPackager(pack);
            }
        }
    }

    /**
     * Whichever branch runs, the packager ends up stored under its biometric UID, replacing any
     * earlier one for that UID.
     */
    public static void registerPackager(IBiometricTemplatePackager packager){
        if(packagers.containsKey(packager.getSupportedBiometricUID()) == false) {
            synchronized (VeridiumIDSDK.class) {
                if (packagers.containsKey(packager.getSupportedBiometricUID()) == false) {
                    packagers.put(packager.getSupportedBiometricUID(), packager);
                }else{
                    packagers.remove(packager.getSupportedBiometricUID());
                    packagers.put(packager.getSupportedBiometricUID(), packager);
                }
            }
        }else{
            synchronized (VeridiumIDSDK.class) {
                packagers.remove(packager.getSupportedBiometricUID());
                packagers.put(packager.getSupportedBiometricUID(), packager);
            }
        }
    }

    /**
     * Creation is double checked under a class lock, so concurrent first calls for one endpoint
     * build a single facade. statusListener only takes effect on the call that creates it, and the
     * config comes from getConfig(endPoint), so the endpoint must be registered first.
     */
    public static VeridiumIDSDK getInstance(String endPoint, IDrateRiaStatusListener statusListener) throws LicenseException {
        if(sVIDModelFactory == null)
            throw new IllegalStateException("Must initialize first.");
        if(sInstances.containsKey(endPoint) == false) {
            synchronized (DrateRiaClient.class) {
                if(sInstances.containsKey(endPoint) == false) {
                    sInstances.put(endPoint, new VeridiumIDSDK(getConfig(endPoint),statusListener));
                }
            }
        }

        return sInstances.get(endPoint);
    }

    public static boolean hasInstance(String endpoint){
        return sInstances.containsKey(endpoint);
    }

    /**
     * The biometrics SDK comes from the multiton keyed by the config URL, so the biometrics layer
     * and this facade share one per endpoint.
     */
    private VeridiumIDSDK(IDrateRiaEndpointConfiguration config, IDrateRiaStatusListener statusListener) throws LicenseException {
        biometricsSDK = VeridiumSDK.getMultiton(config.getURL());

        // The cast assumes the multiton returns a VeridiumSDKImpl, since only that type exposes
        // the model the factory needs.
        IVeridiumSDKModel _model = ((VeridiumSDKImpl)biometricsSDK).getModel();
        IVeridiumIDSDKModel vmodel = sVIDModelFactory.createModel(_model, config);
        // The whole packager map is handed over at construction, so packagers registered before
        // this point are included.
        vmodel.addPackagers(packagers);
        drateRiaClient = new DrateRiaClient(vmodel, statusListener);

    }

    public DrateRiaClient getDrateRiaClient() {
        return drateRiaClient;
    }
    
    public IVeridiumSDK getBiometricsSDK(){
        return biometricsSDK;
    }

}
