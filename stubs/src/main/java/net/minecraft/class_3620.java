/* Stand-in for Minecraft's MapColor (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3620 {
    public static int method_38480(int packedId) {
        return packedId;
    }
}
