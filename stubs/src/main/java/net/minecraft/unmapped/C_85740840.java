/* Stand-in for Minecraft's screen (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_85740840 {
}
