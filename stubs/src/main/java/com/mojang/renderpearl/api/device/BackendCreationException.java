/* Stand-in for Minecraft's renderpearl BackendCreationException (plain). */
package com.mojang.renderpearl.api.device;

public class BackendCreationException extends Exception {
    public BackendCreationException(String message) {
        super(message);
    }
}
