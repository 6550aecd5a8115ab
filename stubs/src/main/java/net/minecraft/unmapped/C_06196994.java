/* Stand-in for Minecraft's framebuffer (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

/** Holds its size and binds nothing: the stand-in host has no GL. */
public class C_06196994 {
    public int f_30707394;
    public int f_78498832;
    public int f_51909452;

    public C_06196994(int width, int height, boolean depth) {
        this.f_30707394 = width;
        this.f_78498832 = height;
    }

    public void m_69154025(float red, float green, float blue, float alpha) {
    }

    public void m_30370457(int width, int height) {
        this.f_30707394 = width;
        this.f_78498832 = height;
    }

    public void m_33031986(boolean viewport) {
    }

    public void m_69513026() {
    }

    public void m_45321787() {
    }
}
