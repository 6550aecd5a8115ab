/* Stand-in for Minecraft's class_2960 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2960 {
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960();
    }

    public String method_12836() {
        return "";
    }

    public String method_12832() {
        return "";
    }

    public static class_2960 method_60656(String path) {
        return new class_2960();
    }
}
