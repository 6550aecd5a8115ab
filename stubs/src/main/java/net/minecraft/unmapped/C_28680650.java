/* Stand-in for Minecraft's world border (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_28680650 {
    public double m_73344432() {
        return 0.0;
    }

    public double m_74577425() {
        return 0.0;
    }

    public double m_74339605() {
        return 0.0;
    }

    public double m_97514039() {
        return 0.0;
    }

    public boolean m_17500029(C_32594356 pos) {
        return true;
    }
}
