/* Stand-in for Minecraft's class_4587 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4587 {

    public static final class class_4665 {
    }
}
