/* Stand-in for Minecraft's class_2791 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2791 implements class_1922 {
    public class_2680 method_8320(class_2338 pos) {
        return null;
    }

    public int method_31607() {
        return 0;
    }

    public int method_31600() {
        return 0;
    }

    public int method_31603(int sectionY) {
        return 0;
    }

    public class_2826[] method_12006() {
        return new class_2826[0];
    }
}
