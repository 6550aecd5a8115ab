/* Stand-in for Minecraft's blaze3d BackendCreationException (Mojang names; plain). */
package com.mojang.blaze3d.systems;

public class BackendCreationException extends Exception {
    public BackendCreationException(String message) {
        super(message);
    }
}
