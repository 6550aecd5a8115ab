/* Stand-in for Minecraft's class_2338 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2338 {
    public int method_10263() {
        return 0;
    }

    public int method_10264() {
        return 0;
    }

    public int method_10260() {
        return 0;
    }
}
