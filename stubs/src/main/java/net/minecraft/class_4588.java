/* Stand-in for Minecraft's VertexConsumer (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_4588 {
}
