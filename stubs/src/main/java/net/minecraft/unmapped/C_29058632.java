/* Stand-in for Minecraft's GUI class that holds the icons texture (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_29058632 {
    public static final Object f_01232700 = new Object();
}
