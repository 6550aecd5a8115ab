/* Stand-in for Minecraft's class_7417 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_7417 {
}
