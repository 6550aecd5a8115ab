/* Stand-in for Minecraft's Holder (26.x names, plain). */
package net.minecraft.core;

public interface Holder<T> {
}
