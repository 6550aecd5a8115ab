/* Stand-in for Minecraft's class_2758 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2758 extends class_2769<Integer> {
}
