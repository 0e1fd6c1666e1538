/*
 * Hands back the array given at construction on every call, never reading storage, so a null
 * argument yields null templates.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;

import java.io.IOException;

/**
 * Simple provider of templates which are passed at construction
 */
public class PredefinedTemplateProvider implements ITemplatesProvider {
	
	private byte[][] templates = null;
	
	public PredefinedTemplateProvider(byte[][] predefinedTemplates) {
		this.templates = predefinedTemplates;
	}

	@Override
	public byte[][] provideTemplates() throws IOException {
		return templates;
	}
}
