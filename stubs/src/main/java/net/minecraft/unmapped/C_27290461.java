/* Stand-in for Minecraft's armor-stand-type entity renderer (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_27290461 extends C_71252617 {
}
