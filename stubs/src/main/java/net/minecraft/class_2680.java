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
}
