/* Stand-in for Minecraft's AtmosphericFogEnvironment (26.x names, plain). */
package net.minecraft.client.renderer.fog.environment;

public class AtmosphericFogEnvironment {
}
