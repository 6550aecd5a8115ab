/* Stand-in for Minecraft: block whose shape rises above its cell (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_34413895 extends C_81592558 {
}
