/* Stand-in for Minecraft's class_5250 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_5250 implements class_2561 {
    public static class_5250 method_43477(class_7417 contents) {
        return new class_5250();
    }

    public class_5250 method_10862(class_2583 style) {
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        return this;
    }
}
