/* Stand-in for Minecraft's class_824 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_824 {

    public <E extends class_2586, S extends class_11954> class_827<E, S> method_3550(E blockEntity) {
        return null;
    }
}
