/* Stand-in for Minecraft's DisplayRenderer (26.x names, plain). */
package net.minecraft.client.renderer.entity;

public class DisplayRenderer {

    public static class TextDisplayRenderer {
    }
}
