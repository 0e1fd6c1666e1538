package com.drateria.sdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drateria.sdk.activities.DefaultVeridiumSDKModelFactory;
import com.drateria.sdk.fourf.FourFIntegrationWrapper;
import com.drateria.sdk.fourf.FourFLoader;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

/**
 * Test code alone: puts the program in the state it has right after a passing licence check,
 * without any check saying yes. An SDK instance is made without its constructor (which validates
 * the licence) and given the fields the constructor sets; it is placed where VeridiumSDK keeps its
 * instances.
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    /** Declares a host activity with the component meta-data, as the host's manifest would. */
    public static void declareComponent(Context ctx, Class<?> activity, String config) {
        ActivityInfo info = new ActivityInfo();
        info.name = activity.getName();
        info.packageName = ctx.getPackageName();
        info.metaData = new Bundle();
        info.metaData.putString("com.drateria.sdk.component.config", config);
        Shadows.shadowOf(ctx.getPackageManager()).addOrUpdateActivity(info);
    }

    /** The SDK instance of this tag (null: the singleton) as after a passing licence check. */
    public static VeridiumSDKImpl sdk(Context ctx, String tag) throws Exception {
        IVeridiumSDKModelFactory factory = new DefaultVeridiumSDKModelFactory(ctx);
        set(VeridiumSDK.class, null, "sModelFactory", factory);
        IVeridiumSDKModel model = factory.createModel(tag);
        VeridiumSDKImpl sdk = (VeridiumSDKImpl) allocate(VeridiumSDKImpl.class);
        set(VeridiumSDKImpl.class, sdk, "mContext", model.getContext());
        set(VeridiumSDKImpl.class, sdk, "instanceTag", model.getTag());
        set(VeridiumSDKImpl.class, sdk, "mModel", model);
        set(VeridiumSDKImpl.class, sdk, "licenseResult", LicenseStatus.SUCCESS);
        Hashtable<String, MetaBiometricComponent> components = new Hashtable<>();
        for (MetaBiometricComponent component : model.getConfiguration().detectComponents()) {
            components.put(component.getUID(), component);
        }
        set(VeridiumSDKImpl.class, sdk, "mComponents", components);
        if (tag == null) {
            set(VeridiumSDK.class, null, "singletonInstance", sdk);
        } else {
            @SuppressWarnings("unchecked")
            Map<String, IVeridiumSDK> instances = (Map<String, IVeridiumSDK>) get(VeridiumSDK.class, null, "instancesMap");
            instances.put(tag, sdk);
        }
        return sdk;
    }

    /** The 4E loader (4F export) as after its passing licence check. */
    public static void fourFExportLoader() throws Exception {
        Class<?> loader = com.drateria.sdk.fourfintegrationexport.FourFLoader.class;
        set(loader, null, "initResult", com.drateria.sdk.fourfexport.FourFExportInterface.InitResult.SUCCESS);
        set(loader, null, "sInstance", allocate(loader));
    }

    /** The 4F module as right after a passing licence check: a FourFLoader with a success status. */
    public static void fourF() throws Exception {
        set(FourFLoader.class, null, "sInstance", allocate(FourFLoader.class));
        set(FourFLoader.class, null, "initResult", FourFIntegrationWrapper.InitResult.Success);
    }

    /** Forgets the SDK instances, so that each test starts anew. */
    public static void reset() throws Exception {
        set(VeridiumSDK.class, null, "singletonInstance", null);
        ((Map<?, ?>) get(VeridiumSDK.class, null, "instancesMap")).clear();
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    public static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** An instance made without running any constructor. */
    public static Object allocate(Class<?> type) throws Exception {
        Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
        Field f = unsafeType.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return unsafeType.getMethod("allocateInstance", Class.class).invoke(f.get(null), type);
    }
}
