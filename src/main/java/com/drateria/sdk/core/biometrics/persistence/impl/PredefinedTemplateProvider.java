/*
 * Hands back the same array reference passed to the constructor on every call, with no copying and
 * no I/O, so later changes to that array are visible to callers.
 */
package com.drateria.sdk.core.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;

import java.io.IOException;

public class PredefinedTemplateProvider implements ITemplatesProvider {

    private byte[][] templates = null;

    public PredefinedTemplateProvider(byte[][] templateData){
        this.templates = templateData;
    }

    @Override
    public byte[][] provideTemplates() throws IOException {
        return templates;
    }
}
