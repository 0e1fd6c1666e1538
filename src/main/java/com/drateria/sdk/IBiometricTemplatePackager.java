package com.drateria.sdk;

/**
 * getFormat reports one of the PackagingFormat values. pack combines several outputs into one byte
 * array.
 */
public interface IBiometricTemplatePackager {
	/**
	 * identifying version of the packager
	 */
	String getVersion();

	/**
	 * Returns the packaging format that the packager uses
	 */
	PackagingFormat getFormat();

	/**
	 * Packs the given output data
	 */
	byte[] pack(byte[][] output);

	/**
	 * Calculates a tag for the given subject
	 */
	String tag(byte[] subject);
}
