/* Stand-in for Minecraft's class_4597 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4597 {
    public static class class_4598 {
    }
}
