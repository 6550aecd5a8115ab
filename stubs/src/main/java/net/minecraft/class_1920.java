/* Stand-in for Minecraft's class_1920 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_1920 extends class_1922 {
}
