/*
 * A checked exception, so callers of GpuBackend.handleWindowCreationErrors must catch or declare
 * it.
 */
package org.melmevik.polydium.vulkan.compat;

public class BackendCreationException extends Exception {

    public BackendCreationException(String str) {
        super(str);
    }
}
