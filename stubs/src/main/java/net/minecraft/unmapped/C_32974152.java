/* Stand-in for Minecraft's armor-stand-type entity (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_32974152 extends C_74425583 {
    public C_32974152(C_64041439 world) {
        super(world);
    }
}
