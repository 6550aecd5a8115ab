/* Stand-in for Minecraft's class_3940 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3940 {
}
