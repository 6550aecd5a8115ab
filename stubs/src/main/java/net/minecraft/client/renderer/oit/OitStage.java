/* Stand-in for Minecraft's OitStage (26.x names, plain). */
package net.minecraft.client.renderer.oit;

public class OitStage {
}
