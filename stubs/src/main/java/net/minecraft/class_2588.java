/* Stand-in for Minecraft's class_2588 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2588 implements class_7417 {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    public String method_48323() {
        return fallback;
    }

    public Object[] method_11023() {
        return args;
    }
}
