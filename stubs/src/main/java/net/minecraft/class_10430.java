/* Stand-in for Minecraft's class_10430 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_10430 {
}
