/* Stand-in for Minecraft's class_777 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_777 {
    public boolean method_3360() {
        return false;
    }

    public class_1058 method_35788() {
        return null;
    }

    public class_1058 comp_3724() {
        return null;
    }
}
