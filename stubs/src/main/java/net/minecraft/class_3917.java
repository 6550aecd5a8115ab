/* Stand-in for Minecraft's class_3917 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3917<T> {
}
