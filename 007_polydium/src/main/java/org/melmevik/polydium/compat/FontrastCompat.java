package org.melmevik.polydium.compat;

import org.melmevik.polydium.client.perf.FontGeneration;

public final class FontrastCompat {
    public static final String CONFIG_CLASS = "at.yedel.fontrast.config.FontrastConfig";
    private static volatile boolean forcesObfuscation;

    private FontrastCompat() {
    }

    public static boolean forcesObfuscation() {
        return forcesObfuscation;
    }

    public static void configChanged(Object config) {
        try {
            // Passes false as the argument; any reflective or runtime failure, including a null
            // config, a null result or a non-Boolean result, falls back to false.
            forcesObfuscation = (Boolean) config.getClass().getMethod("isObfuscated", boolean.class).invoke(config, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            forcesObfuscation = false;
        }
        // Runs even when the lookup failed.
        FontGeneration.bump();
    }
}
