/* Stand-in for Minecraft's FormattedBidiReorder (26.x names, plain). */
package net.minecraft.client.resources.language;

public class FormattedBidiReorder {
}
