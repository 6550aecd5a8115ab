/* Stand-in for Minecraft's class_265 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_265 {
    public boolean method_1110() {
        return false;
    }

    public double method_1091(class_2350.class_2351 axis) {
        return 0.0;
    }

    public double method_1105(class_2350.class_2351 axis) {
        return 0.0;
    }

    public class_265 method_1096(double x, double y, double z) {
        return this;
    }
}
