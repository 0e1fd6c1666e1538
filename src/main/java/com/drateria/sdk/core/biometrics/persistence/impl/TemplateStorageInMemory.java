/*
 * Holds templates as a plain field reference for the life of the object; nothing is copied or
 * written out, and storing null makes isEnrolled false just as clear does.
 */
package com.drateria.sdk.core.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class TemplateStorageInMemory implements ITemplatesStorage {

    private byte[][] stored = null;

    @Override
    public boolean isEnrolled() {
        return stored != null ? true : false;
    }

    @Override
    public void store(byte[][] templateData) throws IOException {
        stored = templateData;
    }

    @Override
    public byte[][] restore() throws IOException {
        return stored;
    }

    @Override
    public void clear() throws IOException {
        stored = null;
    }
}
