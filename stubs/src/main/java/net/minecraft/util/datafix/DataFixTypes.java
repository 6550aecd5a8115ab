/* Stand-in for Minecraft's DataFixTypes (Mojang names; plain). */
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
