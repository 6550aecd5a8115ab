/* Stand-in for the back-ported Vulkan backend's SurfaceException (a renderer: plain). */
package org.melmevik.polydium.vulkan.compat;

public class SurfaceException extends Exception {
    public SurfaceException(String message) {
        super(message);
    }
}
