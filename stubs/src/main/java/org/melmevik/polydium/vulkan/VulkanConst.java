/* Stand-in for the back-ported Vulkan backend's VulkanConst (a renderer: plain). */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.vertex.VertexFormatElement;

public final class VulkanConst {
    private VulkanConst() {
    }

    public static VertexFormatElement vertexElement(VertexFormatElement.Type type, int count) {
        return new VertexFormatElement();
    }
}
