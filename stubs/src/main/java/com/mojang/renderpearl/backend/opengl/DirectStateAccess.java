/* Stand-in for Minecraft's renderpearl DirectStateAccess (26.x names, plain). */
package com.mojang.renderpearl.backend.opengl;

import java.nio.ByteBuffer;

public class DirectStateAccess {
    public void bufferSubData(int buffer, long offset, ByteBuffer data, int usage) {
    }
}
