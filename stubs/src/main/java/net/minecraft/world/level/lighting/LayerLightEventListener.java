/* Stand-in for Minecraft's LayerLightEventListener (26.x names, plain). */
package net.minecraft.world.level.lighting;

public class LayerLightEventListener {
}
