/*
 * Wraps another provider and remembers its first non-null result, so the delegate is asked again
 * only while it keeps returning null or after reset clears the cached array.
 */
package com.drateria.sdk.core.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;

import java.io.IOException;

public class TemplateProviderCache implements ITemplatesProvider {
    private final ITemplatesProvider delegate;

    private byte[][] cached = null;

    public TemplateProviderCache(ITemplatesProvider delegate){
        this.delegate = delegate;
    }

    @Override
    public byte[][] provideTemplates() throws IOException {
        if (cached == null) cached = delegate.provideTemplates();
        return cached;
    }

    public void reset(){
        cached = null;
    }

}
