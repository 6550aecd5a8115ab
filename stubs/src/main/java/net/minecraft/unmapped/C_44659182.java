/* Stand-in for Minecraft's server address (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_44659182 {
}
