/*
 * Holds one mutable static flag, updated; the class has no instances.
 */
package org.melmevik.polydium.compat;

public final class BobbySkyFog {
    public static boolean updated;

    private BobbySkyFog() { }
}
