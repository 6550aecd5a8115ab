/* Stand-in for Minecraft's CommonComponents (plain). */
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.literal("");
    public static final Component GUI_OK = Component.translatable("gui.ok");

    private CommonComponents() {
    }

    /**
     * Flattens the lines into one plain literal, unlike Minecraft.
     */
    public static Component joinLines(Component... lines) {
        StringBuilder out = new StringBuilder();
        for (Component line : lines) out.append(out.isEmpty() ? "" : "\n").append(line.getString());
        return Component.literal(out.toString());
    }
}
