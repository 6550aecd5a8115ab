/* Stand-in for Minecraft's SectionPos (26.x names, plain). */
package net.minecraft.core;

public class SectionPos {
}
