/* Stand-in for Minecraft: entity type that block-query caching leaves alone (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_57778754 extends C_42232651 {
    public C_57778754(C_64041439 world) {
        super(world);
    }
}
