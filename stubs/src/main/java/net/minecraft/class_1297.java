/* Stand-in for Minecraft's class_1297 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.List;

public class class_1297 {
    public double field_6038;
    public double field_5971;
    public double field_5989;

    /**
     * Always 0.0; Minecraft returns the entity's position.
     */
    public double method_23317() {
        return 0.0;
    }

    public double method_23318() {
        return 0.0;
    }

    public double method_23321() {
        return 0.0;
    }

    public class_1937 method_37908() {
        return null;
    }

    public static class_243 method_20737(class_243 movement, class_238 box, List<class_265> shapes) {
        return movement;
    }
}
