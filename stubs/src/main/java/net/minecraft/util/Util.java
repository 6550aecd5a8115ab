/* Stand-in for Minecraft's Util (plain): the platform from os.name. */
package net.minecraft.util;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Never gives SOLARIS, and unix gives UNKNOWN; Minecraft maps both.
        return os.startsWith("windows") ? OS.WINDOWS : os.startsWith("mac") ? OS.OSX : os.contains("linux") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN
    }

    public static boolean isAarch64() {
        String arch = System.getProperty("os.arch", "");
        return arch.equals("aarch64") || arch.equals("arm64");
    }
}
