/* Stand-in for Minecraft's ModelPart (1.21.x intermediary names, plain). */
package net.minecraft.client.model.geom;

public class ModelPart {
}
