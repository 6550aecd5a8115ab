/* Stand-in for Minecraft's world chunk (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_14917579 {
    public boolean m_44951106() {
        return false;
    }

    public C_56057114[] m_38475086() {
        return new C_56057114[16];
    }
}
