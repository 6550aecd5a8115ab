/* Stand-in for Minecraft's class_3298 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3298 {
    public String method_14480() {
        return "";
    }
}
