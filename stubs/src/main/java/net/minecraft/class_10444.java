/* Stand-in for Minecraft's ItemStackRenderState (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_10444 {
    /* One layer of an item's render state. */
    public static class class_10446 {
    }
}
