/* Stand-in for Minecraft's class_5481 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_5481 {
}
