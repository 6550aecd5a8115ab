/* Stand-in for Minecraft's class_11943 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11943 {
}
