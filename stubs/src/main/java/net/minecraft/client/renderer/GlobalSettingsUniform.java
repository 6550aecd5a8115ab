/* Stand-in for Minecraft's GlobalSettingsUniform (26.x names, plain; the block size is the stand-in's own). */
package net.minecraft.client.renderer;

public class GlobalSettingsUniform {
    public static final int UBO_SIZE = 64;
}
