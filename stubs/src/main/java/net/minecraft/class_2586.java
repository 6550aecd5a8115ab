/* Stand-in for Minecraft's class_2586 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2586 {
    public class_2680 method_11010() {
        return null;
    }

    public class_2338 method_11016() {
        return null;
    }

    public class_1937 method_10997() {
        return null;
    }
}
