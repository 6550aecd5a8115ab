/* Stand-in for Minecraft's renderpearl CommandEncoderBackend (a renderer: plain). */
package com.mojang.renderpearl.backend.api;

public interface CommandEncoderBackend {
}
