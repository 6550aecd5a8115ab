/* Stand-in for Minecraft's gizmo collector (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_12176 {
}
