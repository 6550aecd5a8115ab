/* Stand-in for Minecraft's PreparedRenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

public class PreparedRenderType {
}
