/* Stand-in for Minecraft's TextRenderable (26.x names, plain). */
package net.minecraft.client.gui.font;

public interface TextRenderable {
    float left();

    float top();

    float right();

    float bottom();
}
