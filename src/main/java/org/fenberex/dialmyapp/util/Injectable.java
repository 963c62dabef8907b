package org.fenberex.dialmyapp.util;

/**
 * An object the application creates once per context and hands out by name.
 */
public interface Injectable {
    /**
     * The name under which the object is handed out.
     */
    String getName();

    void destroy();
}
