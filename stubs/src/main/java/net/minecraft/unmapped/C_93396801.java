/* Stand-in for Minecraft's vertex buffer builder (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_93396801 {
    public void m_90389466(int mode, Object format) {
    }

    public C_93396801 m_07150154(double x, double y, double z) {
        return this;
    }

    public C_93396801 m_37170459(double u, double v) {
        return this;
    }

    public void m_27858740() {
    }
}
