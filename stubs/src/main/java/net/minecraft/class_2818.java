/* Stand-in for Minecraft's class_2818 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2818 extends class_2791 {
}
