/* Stand-in for Minecraft's class_11228 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11228 {
}
