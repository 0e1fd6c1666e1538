package com.drateria.sdk.internal.licensing;

import com.google.gson.Gson;

/**
 * The Gson used for the licensing requests, replies and stored licences.
 */
public class LicensingGsonFactory {

    public static Gson getGson() {
        return new Gson();
    }
}
