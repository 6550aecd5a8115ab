/* Stand-in for Minecraft's TransientMemory (26.x names, plain). */
package com.mojang.renderpearl.api.buffers;

public class TransientMemory {
}
