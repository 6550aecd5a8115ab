/* Stand-in for Minecraft's class_4013 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_4013 {
    void method_14491(class_3300 manager);
}
