/* Stand-in for Minecraft's OitStage (26.x names, plain). */
package net.minecraft.client.renderer.oit;

public enum OitStage {
    NONE
}
