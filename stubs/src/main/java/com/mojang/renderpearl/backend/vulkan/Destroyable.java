/* Stand-in for Minecraft's renderpearl Vulkan backend Destroyable (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public interface Destroyable {
}
