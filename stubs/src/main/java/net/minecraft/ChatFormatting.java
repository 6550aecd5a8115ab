/* Stand-in for Minecraft's ChatFormatting (plain). */
package net.minecraft;

public enum ChatFormatting {
    YELLOW, RED
}
