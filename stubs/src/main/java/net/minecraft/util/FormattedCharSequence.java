/* Stand-in for Minecraft's FormattedCharSequence (26.x names, plain). */
package net.minecraft.util;

public class FormattedCharSequence {
}
