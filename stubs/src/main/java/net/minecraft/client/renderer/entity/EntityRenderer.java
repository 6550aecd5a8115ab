/* Stand-in for Minecraft's EntityRenderer (1.21.x intermediary names, plain). */
package net.minecraft.client.renderer.entity;

public class EntityRenderer {
}
