/* Stand-in for Minecraft's block material (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_89604096 {
    public static final C_89604096 f_74758574 = new C_89604096();
    public static final C_89604096 f_99458234 = new C_89604096();
}
