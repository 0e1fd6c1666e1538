package com.drateria.sdk;

/**
 * Enum Packaging Format
 */
public enum PackagingFormat {

	/**
	 * Values returned by IBiometricTemplatePackager.getFormat to name a packager's output.
	 */
	FULL(),

	ENCRYPTED_VC(),

	NONE();

}
