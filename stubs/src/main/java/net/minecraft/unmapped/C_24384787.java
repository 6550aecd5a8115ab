/* Stand-in for Minecraft's world renderer (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_24384787 {
}
