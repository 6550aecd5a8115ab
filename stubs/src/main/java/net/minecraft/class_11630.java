/* Stand-in for Minecraft's class_11630 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11630 {
}
