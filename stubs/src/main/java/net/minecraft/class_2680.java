/* Stand-in for Minecraft's BlockState (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2680 {
    public class_2464 method_26217() {
        return class_2464.field_11458;
    }

    public boolean method_26234(class_2791 chunk, class_2338 pos) {
        return true;
    }

    public class_265 method_26218(class_2791 chunk, class_2338 pos) {
        return class_259.method_1077();
    }

    /**
     * Null here; Minecraft always returns a fluid state, empty when none.
     */
    public class_3610 method_26227() {
        return null;
    }

    public boolean method_28498(class_2769<?> property) {
        return false;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        return null;
    }
}
