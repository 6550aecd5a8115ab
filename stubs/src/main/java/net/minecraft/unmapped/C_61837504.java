/* Stand-in for Minecraft's world type (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_61837504 {
    public static final C_61837504 f_04417246 = new C_61837504();
}
