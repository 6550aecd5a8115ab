/* Stand-in for Minecraft's ImageWidget (plain). */
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

public class ImageWidget {
    /**
     * Ignores all arguments, which Minecraft uses.
     */
    public static ImageWidget texture(int width, int height, Identifier texture, int textureWidth, int textureHeight) {
        return new ImageWidget();
    }
}
