/* Stand-in for Sodium's GLRenderDevice (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

public class GLRenderDevice implements RenderDevice {
    @Override
    public CommandList createCommandList() {
        return new CommandList() {
        };
    }
}
