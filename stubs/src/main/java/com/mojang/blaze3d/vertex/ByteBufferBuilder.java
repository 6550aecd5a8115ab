/* Stand-in for Minecraft's ByteBufferBuilder (Mojang names; plain). */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public static class Result {
    }
}
