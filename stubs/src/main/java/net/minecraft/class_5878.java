/* Stand-in for Minecraft's class_5878 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_5878 {
}
