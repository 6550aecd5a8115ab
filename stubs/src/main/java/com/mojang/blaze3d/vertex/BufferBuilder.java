/* Stand-in for Minecraft's BufferBuilder (plain). */
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
