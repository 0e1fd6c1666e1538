/*
 * Lazily creates one shared instance whose list is handed out and replaced by reference, not
 * copied.
 */
package com.drateria.sdk.core.biometrics.engine.handling;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding the output arrays of the last operation.
 */
public class DataHolder {
    private static DataHolder dataHolder;
    private List<byte[]> dataList = new ArrayList<byte[]>();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DataHolder getInstance() {
        if (dataHolder == null) {
            dataHolder = new DataHolder();
        }
        return dataHolder;
    }

    public List<byte[]> getDataList() {
        return dataList;
    }

    public void setDataList(List<byte[]> dataList) {
        this.dataList = dataList;
    }
}
