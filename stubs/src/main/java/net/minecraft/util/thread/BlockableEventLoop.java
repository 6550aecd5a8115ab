/* Stand-in for Minecraft's BlockableEventLoop (26.x names, plain). */
package net.minecraft.util.thread;

public class BlockableEventLoop {
}
