/* Stand-in for Minecraft's class_6880 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_6880<T> {
}
