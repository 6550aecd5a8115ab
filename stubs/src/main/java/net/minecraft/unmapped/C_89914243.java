/* Stand-in for Minecraft: block whose shape rises above its cell (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_89914243 extends C_81592558 {
}
