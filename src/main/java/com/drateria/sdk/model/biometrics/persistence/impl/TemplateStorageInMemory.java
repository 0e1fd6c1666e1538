/*
 * Keeps templates in a field of this object, so they last only as long as the instance; store
 * keeps the caller's array reference without copying.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class TemplateStorageInMemory implements ITemplatesStorage {

	private byte[][] stored = null;
	
	@Override
	public boolean isEnrolled() {
		// Storing null therefore reads back as not enrolled.
		return this.stored != null;
	}

	@Override
	public void store(byte[][] templateData) throws IOException {
		this.stored = templateData;
	}

	@Override
	public byte[][] restore() throws IOException {
		return this.stored;
	}

	@Override
	public void clear() throws IOException {
		this.stored = null;
	}
}
