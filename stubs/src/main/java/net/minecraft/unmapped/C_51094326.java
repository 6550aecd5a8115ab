/* Stand-in for Minecraft's chat GUI (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_51094326 {
}
