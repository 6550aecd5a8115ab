/* Stand-in for Minecraft's class_2818 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2818 implements class_2791 {
    @Override
    public class_2680 method_8320(class_2338 pos) {
        return null;
    }
}
