/* Stand-in for Minecraft's ItemTransform (26.x names, plain); it extends the 1.21.x name, so one transform serves both. */
package net.minecraft.client.resources.model.cuboid;

public class ItemTransform extends net.minecraft.class_804 {
}
