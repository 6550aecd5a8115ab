/* Stand-in for Minecraft's blaze3d Vulkan backend CheckpointExtension (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan.checkpoints;

import java.util.function.Supplier;

import org.lwjgl.vulkan.VkCommandBuffer;

public class CheckpointExtension {
    public enum CheckpointType {
        BEGIN_RENDER_PASS, END_RENDER_PASS
    }

    public static class CheckpointStorage {
        public void recordCheckpoint(VkCommandBuffer commandBuffer, CheckpointType type, Supplier<String> label) {
        }
    }
}
