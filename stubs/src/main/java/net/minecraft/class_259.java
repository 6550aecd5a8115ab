/* Stand-in for Minecraft's class_259 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_259 {
    public static class_265 method_1077() {
        return new class_265();
    }

    public static class_265 method_1078(class_238 box) {
        return new class_265();
    }

    public static boolean method_1074(class_265 first, class_265 second, class_247 predicate) {
        return false;
    }
}
