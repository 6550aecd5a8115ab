/* Stand-in for Minecraft's class_315 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_315 {
    public class_7172<Boolean> method_42433() {
        return null;
    }
    public boolean field_55851;

    public void method_1640() {
    }

    public class_7172<Integer> method_76253() {
        return null;
    }

    public class_7172<class_12393> method_76747() {
        return null;
    }
}
