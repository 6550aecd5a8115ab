/* Stand-in for Minecraft's class_702 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_702 {
    public void method_74283(class_11943 state, class_4604 frustum, class_4184 camera, float partialTick) {
    }
}
