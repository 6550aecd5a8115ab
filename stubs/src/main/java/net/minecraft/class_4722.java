/* Stand-in for Minecraft's class_4722 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4722 {
    public static class_1921 method_29382() {
        return null;
    }

    public static class_1921 method_24076() {
        return null;
    }

    public static class_1921 method_24074() {
        return null;
    }
}
