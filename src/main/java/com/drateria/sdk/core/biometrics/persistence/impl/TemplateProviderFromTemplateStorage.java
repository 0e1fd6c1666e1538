/*
 * Adapts a template storage to the provider interface: each call reads the storage afresh, so it
 * yields null when nothing is stored and passes on IOExceptions from restore.
 */
package com.drateria.sdk.core.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class TemplateProviderFromTemplateStorage implements ITemplatesProvider {

    private final ITemplatesStorage storage;
    public TemplateProviderFromTemplateStorage(ITemplatesStorage storage){
        this.storage = storage;
    }

    @Override
    public byte[][] provideTemplates() throws IOException {
        return storage.restore();
    }
}
