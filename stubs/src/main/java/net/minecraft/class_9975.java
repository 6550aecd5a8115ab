/* Stand-in for Minecraft's SkyRendering (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9975 {
}
