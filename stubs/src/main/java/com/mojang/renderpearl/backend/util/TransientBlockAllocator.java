/* Stand-in for Minecraft's TransientBlockAllocator (26.x names, plain). */
package com.mojang.renderpearl.backend.util;

public class TransientBlockAllocator<T> {
    public void close() {
    }
}
