/* Stand-in for Minecraft's ShaderManager (26.x names, plain). */
package net.minecraft.client.renderer;

public class ShaderManager {

    public static class Configs {
    }
}
