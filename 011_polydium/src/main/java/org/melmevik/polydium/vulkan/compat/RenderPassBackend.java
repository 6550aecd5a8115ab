/*
 * Extends RenderPass so callers can check whether a pass is already closed.
 */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.systems.RenderPass;

public interface RenderPassBackend extends RenderPass {
    boolean isClosed();
}
