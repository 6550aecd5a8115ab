/* Stand-in for Minecraft's class_3726 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() {
        return null;
    }
}
