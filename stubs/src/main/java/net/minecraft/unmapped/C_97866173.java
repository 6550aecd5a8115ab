/* Stand-in for Minecraft's in-game GUI (HUD) (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_97866173 {
    public void m_66359748(int x, int y, int u, int v, int width, int height) {
    }
}
