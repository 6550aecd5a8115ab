/* Stand-in for Minecraft's class_11285 (26.x names, plain). */
package net.minecraft;

public class class_11285 {
}
