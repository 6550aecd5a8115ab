/* Stand-in for Minecraft's renderpearl SurfaceException (26.x names; plain). */
package com.mojang.renderpearl.api.device;

public class SurfaceException extends Exception {
    public SurfaceException(String message) {
        super(message);
    }
}
