/* Stand-in for Minecraft's SpriteContents (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_7764 {
}
