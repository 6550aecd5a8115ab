/* Stand-in for Minecraft's BlockState (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2680 {
}
