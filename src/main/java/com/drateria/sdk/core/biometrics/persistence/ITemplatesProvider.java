/*
 * Source of biometric templates as an array of byte arrays, read on demand.
 */
package com.drateria.sdk.core.biometrics.persistence;

import java.io.IOException;

public interface ITemplatesProvider {


    byte[][] provideTemplates() throws IOException;
}
