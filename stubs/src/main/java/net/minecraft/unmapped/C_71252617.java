/* Stand-in for Minecraft's living entity renderer (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_71252617 {
}
