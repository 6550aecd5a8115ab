/* Stand-in for Minecraft's WeatherEffectRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class WeatherEffectRenderer {
}
