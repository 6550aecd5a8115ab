/* Stand-in for Minecraft's class_1060 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1060 {

    public class_1044 method_4619(class_2960 id) {
        return null;
    }
}
