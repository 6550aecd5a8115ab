/* Stand-in for Minecraft's TransientBlockAllocator (Mojang names; plain). */
package com.mojang.blaze3d.util;

public class TransientBlockAllocator {
    public static class Allocator<T> {
        public void free(T block) {
        }
    }
}
