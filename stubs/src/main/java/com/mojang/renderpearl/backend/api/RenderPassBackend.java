/* Stand-in for Minecraft's renderpearl RenderPassBackend (26.x names; plain). */
package com.mojang.renderpearl.backend.api;

public interface RenderPassBackend {
    void setUniform(int slot, Object value);
}
