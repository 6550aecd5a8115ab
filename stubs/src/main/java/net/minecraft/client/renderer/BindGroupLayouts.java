/* Stand-in for Minecraft's BindGroupLayouts (26.x names, plain). */
package net.minecraft.client.renderer;

public class BindGroupLayouts {
}
