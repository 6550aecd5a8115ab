/* Stand-in for Minecraft's class_1299 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1299<T> {
}
