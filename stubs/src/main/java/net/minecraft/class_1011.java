/* Stand-in for Minecraft's class_1011 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1011 {
    public class_1012 method_4318() {
        return null;
    }

    /**
     * Always 0; Minecraft returns the constructed width.
     */
    public int method_4307() {
        return 0;
    }

    public int method_4323() {
        return 0;
    }

    public int method_61940(int x, int y) {
        return 0;
    }

    public enum class_1012 {
        field_4997
    }

    public class_1011(class_1012 format, int width, int height, boolean calloc) {
    }

    public long method_67769() {
        return 0L;
    }
}
