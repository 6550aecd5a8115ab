/* Stand-in for Minecraft's particle (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_47540058 extends C_42232651 {
    public C_47540058(C_64041439 world) {
        super(world);
    }
}
