/* Stand-in for Minecraft's AABB (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_238 {
}
