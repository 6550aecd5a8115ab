/* Stand-in for Minecraft's class_3611 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3611 {
    public boolean method_15780(class_3611 fluid) {
        return this == fluid;
    }
}
