/* Stand-in for Minecraft's entity render dispatcher (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_32232284 {
}
