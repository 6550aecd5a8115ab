/* Stand-in for Minecraft's GameOptions (intermediary class_315, 1.21.x line; plain). */
package net.minecraft;

public class class_315 {
    public boolean field_55851;

    public void method_1640() {
    }
}
