/*
 * Checks that UniversalCraftVulkan maps GL internal formats to Minecraft texture formats, with
 * both 32-bit depth formats giving DEPTH32 and an unsized format such as GL_RGB throwing, and that
 * waiting on a fence handle it never created counts as already signaled.
 */
package org.melmevik.polydium.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.textures.TextureFormat;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

class UniversalCraftVulkanTest {
    @Test
    void mapsGlInternalFormatsAndRejectsOthers() {
        assertEquals(TextureFormat.RGBA8, UniversalCraftVulkan.textureFormat(GL11.GL_RGBA8));
        assertEquals(TextureFormat.DEPTH32, UniversalCraftVulkan.textureFormat(GL14.GL_DEPTH_COMPONENT32));
        assertEquals(TextureFormat.DEPTH32, UniversalCraftVulkan.textureFormat(GL30.GL_DEPTH_COMPONENT32F));
        assertEquals(TextureFormat.RED8, UniversalCraftVulkan.textureFormat(GL30.GL_R8));
        assertEquals(TextureFormat.RED8I, UniversalCraftVulkan.textureFormat(GL30.GL_R8I));
        assertThrows(UnsupportedOperationException.class, () -> UniversalCraftVulkan.textureFormat(GL11.GL_RGB));
    }

    @Test
    void unknownFenceCountsAsSignaled() {
        // GL_ALREADY_SIGNALED
        assertEquals(37146, UniversalCraftVulkan.fenceWait(12345L, 0L));
        // Deleting that same unknown handle is expected to return without throwing.
        UniversalCraftVulkan.fenceDelete(12345L);
    }
}
