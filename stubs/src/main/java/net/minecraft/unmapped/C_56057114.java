/* Stand-in for Minecraft's chunk section (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_56057114 {
    public boolean m_34742482() {
        return true;
    }

    public C_15815210 m_37951978(int x, int y, int z) {
        return C_53524147.f_11276734.m_52891069();
    }
}
