/* Stand-in for Minecraft's class_827 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_827<T, S> {
}
