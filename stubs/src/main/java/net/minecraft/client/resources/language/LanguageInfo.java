/* Stand-in for Minecraft's LanguageInfo (26.x names, plain). */
package net.minecraft.client.resources.language;

public record LanguageInfo(String region, String name, boolean bidirectional) {
}
