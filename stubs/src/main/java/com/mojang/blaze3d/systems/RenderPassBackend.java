/* Stand-in for Minecraft's blaze3d RenderPassBackend (26.x names, plain). */
package com.mojang.blaze3d.systems;

public interface RenderPassBackend {
}
