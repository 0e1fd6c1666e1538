package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;

import java.io.IOException;

/**
 * To avoid reading from persistence many times, this class caches the templates provided by a delagate {@link ITemplatesProvider}
 */
public class TemplateProviderCache implements ITemplatesProvider {

	private final ITemplatesProvider delegate;
	private byte[][] cached = null;
	
	public TemplateProviderCache(ITemplatesProvider delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public byte[][] provideTemplates() throws IOException {
		// A null result is not cached, so the delegate is asked again on the next call; an
		// exception leaves the cache empty.
		if (cached == null) {
			cached = delegate.provideTemplates();
		}
		return cached;
	}

	/**
	 * The next provideTemplates call reads from the delegate again.
	 */
	public void reset() {
		cached = null;
	}
}
