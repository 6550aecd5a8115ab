/* Stand-in for Minecraft's item stack (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_88708284 {
}
