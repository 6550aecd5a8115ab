/* Stand-in for Minecraft's ItemStackRenderState (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_10444 {
    /* One layer of an item's render state. */
    public static class class_10446 {
    }

    public boolean method_65606() {
        return true;
    }

    public static class class_10445 {
    }

    public boolean method_72174() {
        return false;
    }
}
