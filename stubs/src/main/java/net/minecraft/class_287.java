/* Stand-in for Minecraft's class_287 (26.x names, plain). */
package net.minecraft;

public class class_287 {
}
