/* Stand-in for Minecraft's class_9916 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9916 {
}
