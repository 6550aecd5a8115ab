/* Stand-in for Minecraft's I18n (26.x names, plain): the key and its arguments. */
package net.minecraft.client.resources.language;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return args.length == 0 ? key : key + java.util.Arrays.toString(args);
    }
}
