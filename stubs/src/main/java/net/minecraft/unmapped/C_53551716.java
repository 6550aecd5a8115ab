/* Stand-in for Minecraft's debug (F3) overlay (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_53551716 {
}
