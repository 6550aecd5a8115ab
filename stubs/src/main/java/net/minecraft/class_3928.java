/* Stand-in for Minecraft's class_3928 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3928 {
}
