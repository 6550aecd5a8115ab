/* Stand-in for Minecraft's DynamicUniforms (26.x names, plain). */
package net.minecraft.client.renderer;

public class DynamicUniforms {
}
