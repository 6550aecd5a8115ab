/* Stand-in for Minecraft's class_5944 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_5944 {
    private String name;

    public String method_35787() {
        return name;
    }
}
