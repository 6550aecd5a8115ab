/* Stand-in for Minecraft's class_12076 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_12076 {
}
