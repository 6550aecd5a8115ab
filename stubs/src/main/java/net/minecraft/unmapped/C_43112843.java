/* Stand-in for Minecraft: living entity type that tick culling leaves alone (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_43112843 extends C_74425583 {
    public C_43112843(C_64041439 world) {
        super(world);
    }
}
