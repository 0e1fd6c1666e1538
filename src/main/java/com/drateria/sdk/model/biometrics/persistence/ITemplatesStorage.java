package com.drateria.sdk.model.biometrics.persistence;

import java.io.IOException;

/**
 * Interface supporting storing/restoring/deleting templates.
 */
public interface ITemplatesStorage {

    /**
     * @return true if stored
     */
    boolean isEnrolled();

    /**
     * Store raw templates
     */
    void store(byte[][] templateData) throws IOException;

    /**
     * Restore raw templates
     *
     * @return List of templates
     */
    byte[][] restore() throws IOException;

    /**
     * Delete stored templates. Nops if no templates are stored.
     */
    void clear() throws IOException;

}
