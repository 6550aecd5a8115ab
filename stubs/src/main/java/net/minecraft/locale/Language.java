/* Stand-in for Minecraft's Language (26.x names, plain). */
package net.minecraft.locale;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    /**
     * Always false here; Minecraft checks loaded translations.
     */
    public boolean has(String key) {
        return false;
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }
}
