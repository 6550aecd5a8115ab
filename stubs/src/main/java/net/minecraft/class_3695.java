/* Stand-in for Minecraft's class_3695 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_3695 {
    void method_16065();

    void method_15396(String name);

    void method_15407();

    void method_16066();
}
