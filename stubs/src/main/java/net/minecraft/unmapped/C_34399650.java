/* Stand-in for Minecraft's client world (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_34399650 extends C_64041439 {
}
