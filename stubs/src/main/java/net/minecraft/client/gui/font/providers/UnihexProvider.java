/* Stand-in for Minecraft's UnihexProvider (26.x names, plain). */
package net.minecraft.client.gui.font.providers;

public class UnihexProvider {

    public static class Definition {
    }
}
