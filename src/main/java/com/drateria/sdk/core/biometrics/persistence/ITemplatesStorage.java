/*
 * Slot for one set of templates that can be written, read back, tested for presence and cleared.
 */
package com.drateria.sdk.core.biometrics.persistence;

import java.io.IOException;

public interface ITemplatesStorage {

    boolean isEnrolled();

    void store(byte[][] templateData) throws IOException;

    byte[][] restore() throws IOException;

    void clear() throws IOException;
}
