/* Stand-in for Minecraft's connect screen (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_43496149 {
}
