/* Stand-in for Minecraft's LevelExtractor (26.x names, plain). */
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
