/* Stand-in for Minecraft's class_10156 (1.21.x intermediary names, plain). */
package net.minecraft;

public record class_10156(String comp_3113) {
}
