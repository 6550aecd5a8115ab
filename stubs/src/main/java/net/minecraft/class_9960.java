/* Stand-in for Minecraft's class_9960 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9960 {
    public boolean method_54746(class_1297 entity) {
        return false;
    }

    public Object field_53092;
}
