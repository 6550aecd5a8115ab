/* Stand-in for Minecraft's VertexConsumer (plain). */
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
