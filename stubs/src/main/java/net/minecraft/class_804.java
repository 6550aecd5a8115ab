/* Stand-in for Minecraft's ItemTransform (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_804 {
}
