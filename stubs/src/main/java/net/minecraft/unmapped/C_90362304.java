/* Stand-in for Minecraft's vertex formats (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_90362304 {
    public static final Object f_42968381 = new Object();
}
