/* Stand-in for Minecraft: living entity type that tick culling leaves alone (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_80160488 extends C_74425583 {
    public C_80160488(C_64041439 world) {
        super(world);
    }
}
