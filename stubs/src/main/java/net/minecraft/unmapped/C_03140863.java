/* Stand-in for Minecraft's game renderer (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_03140863 {
    public void m_21822970() {
    }
}
