/* Stand-in for Minecraft's class_446 (intermediary name, 1.21.x line; plain). */
package net.minecraft;

public class class_446 {
}
