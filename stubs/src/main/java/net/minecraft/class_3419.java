/* Stand-in for Minecraft's class_3419 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3419 {
}
