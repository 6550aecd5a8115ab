/* Stand-in for Minecraft's class_1703 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1703 {
}
