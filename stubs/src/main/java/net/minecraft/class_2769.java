/* Stand-in for Minecraft's class_2769 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2769<T extends Comparable<T>> {
}
