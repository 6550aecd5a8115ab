/* Stand-in for Sodium's DrawContext (plain). */
package net.caffeinemc.mods.sodium.client.gpu.device.context;

public class DrawContext {
    public com.mojang.renderpearl.api.commands.RenderPass getPass() {
        return null;
    }
}
