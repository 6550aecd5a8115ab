/* Stand-in for Minecraft's renderpearl Vulkan backend CheckpointExtension (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan.checkpoints;

import org.lwjgl.vulkan.VkCommandBuffer;

public class CheckpointExtension {
    public enum CheckpointType {
        BEGIN_RENDER_PASS, END_RENDER_PASS
    }

    public static class CheckpointStorage {
        public void recordCheckpoint(VkCommandBuffer commandBuffer, CheckpointType type, java.util.function.Supplier<String> label) {
        }
    }
}
