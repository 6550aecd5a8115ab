/* Stand-in for Minecraft's BufferBuilder (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_287 {
}
