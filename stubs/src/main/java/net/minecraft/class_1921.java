/* Stand-in for Minecraft's class_1921 (1.21.x intermediary names, plain). */
package net.minecraft;

public abstract class class_1921 extends class_4668 {
    public class_1921(String name, Runnable setup, Runnable clear) {
        super(name, setup, clear);
    }
}
