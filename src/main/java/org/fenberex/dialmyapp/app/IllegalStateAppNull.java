package org.fenberex.dialmyapp.app;

/**
 * Thrown when a service finds no DMA application (not defined yet, or DMA stopped).
 */
public class IllegalStateAppNull extends Exception {
    /**
     * A checked exception, so callers must handle a missing application explicitly.
     */
    public IllegalStateAppNull() {
        super("DMA application is null");
    }
}
