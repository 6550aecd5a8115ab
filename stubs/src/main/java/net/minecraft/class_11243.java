/* Stand-in for Minecraft's class_11243 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11243 {
}
