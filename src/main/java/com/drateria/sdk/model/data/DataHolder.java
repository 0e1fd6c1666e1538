/*
 * Process-wide lazily created singleton holding a map from biometric UID to its arrays of byte
 * data, filled by setDataForBiometricUID and read through getDataList.
 */
package com.drateria.sdk.model.data;

import java.util.HashMap;

public class DataHolder {
    private HashMap<String, byte[][]> dataMap = new HashMap<String, byte[][]>();
    private static DataHolder dataHolder;

    public void setDataForBiometricUID(String biometricUID, byte[][] data) {
        dataMap.put(biometricUID, data);
    }

    public HashMap<String, byte[][]> getDataList() {
        return dataMap;
    }

    public static synchronized DataHolder getInstance() {
        if (dataHolder == null) {
            dataHolder = new DataHolder();
        }
        return dataHolder;
    }

    public void clearDataList() {
        // Replaces the map instead of clearing it, so maps already returned by getDataList keep
        // their entries.
        dataMap = new HashMap<String, byte[][]>();
    }
}
