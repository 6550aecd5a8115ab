/* Stand-in for Minecraft's KeyBinding (intermediary class_304, plain): never pressed on the stand-in host. */
package net.minecraft;

public class class_304 {
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
    }

    public boolean method_1436() {
        return false;
    }

    public static final class class_11900 {
    }
}
