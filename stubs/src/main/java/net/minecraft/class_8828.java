/* Stand-in for Minecraft's class_8828 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_8828 extends class_7417 {
}
