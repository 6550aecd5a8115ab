/* Stand-in for Minecraft's ModelManager (26.x names, plain). */
package net.minecraft.client.resources.model;

public class ModelManager {
}
