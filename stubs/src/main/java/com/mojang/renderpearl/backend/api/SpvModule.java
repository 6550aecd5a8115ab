/* Stand-in for Minecraft's renderpearl SpvModule (plain): a compiled SPIR-V module. */
package com.mojang.renderpearl.backend.api;

import java.nio.ByteBuffer;

public interface SpvModule {
    ByteBuffer spv();
}
