/* Stand-in for Minecraft's class_3562 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_3562 {
    class_2804 method_15544(class_4076 pos);
}
