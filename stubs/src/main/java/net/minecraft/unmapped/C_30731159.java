/* Stand-in for Minecraft's client chunk cache (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_30731159 {
}
