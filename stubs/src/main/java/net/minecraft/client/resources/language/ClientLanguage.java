/* Stand-in for Minecraft's ClientLanguage (26.x names, plain). */
package net.minecraft.client.resources.language;

public class ClientLanguage {
}
