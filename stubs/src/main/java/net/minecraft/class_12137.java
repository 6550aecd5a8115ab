/* Stand-in for Minecraft's class_12137, a sampler (intermediary name, 1.21.x line; plain). */
package net.minecraft;

public class class_12137 {
}
