/* Stand-in for Sodium's RenderDevice (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

public interface RenderDevice {
    RenderDevice INSTANCE = () -> new CommandList() {
    };

    CommandList createCommandList();

    /**
     * Fixed at 0 here, while Sodium's asks the driver.
     */
    default int getSubTexelPrecisionBits() {
        return 0;
    }
}
