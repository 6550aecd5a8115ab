/* Stand-in for Minecraft's DynamicTexture (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
    public com.mojang.blaze3d.platform.NativeImage getPixels() {
        return null;
    }

    public DynamicTexture(java.util.function.Supplier<String> label, com.mojang.blaze3d.platform.NativeImage image) {
    }
}
