/* Stand-in for Minecraft's class_2680 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2680 {
    public class_3610 method_26227() {
        return null;
    }

    public boolean method_28498(class_2769<?> property) {
        return false;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        return null;
    }

    public void method_26200() {
    }

    public boolean method_26215() {
        return false;
    }

    public boolean method_26209() {
        return false;
    }

    public boolean method_27852(class_2248 block) {
        return false;
    }

    public class_265 method_26194(class_1922 level, class_2338 pos, class_3726 context) {
        return null;
    }
}
