/* Stand-in for Minecraft's class_2394 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2394 {
}
