/* Stand-in for Minecraft's GL helper (GLX) (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

/** The host says whether framebuffers are supported; the stand-in host has none until it says so. */
public class C_16155876 {
    public static int f_37399854;
    public static int f_46745136;
    public static boolean framebufferSupported;

    public static boolean m_16091954() {
        return framebufferSupported;
    }
}
