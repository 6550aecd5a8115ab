/* Stand-in for Minecraft's class_8755 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_8755 {
}
