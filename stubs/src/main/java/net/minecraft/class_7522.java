/* Stand-in for Minecraft's class_7522 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_7522<T> {
}
