/* Stand-in for Minecraft's class_12289 (intermediary name, 1.21.x line; plain). */
package net.minecraft;

public interface class_12289 {
}
