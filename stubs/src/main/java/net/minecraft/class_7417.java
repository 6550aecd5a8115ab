/* Stand-in for Minecraft's class_7417 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_7417 {
}
