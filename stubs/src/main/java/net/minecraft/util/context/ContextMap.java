/* Stand-in for Minecraft's ContextMap (26.x names, plain). */
package net.minecraft.util.context;

public class ContextMap {
}
