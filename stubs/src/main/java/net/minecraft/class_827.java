/* Stand-in for Minecraft's BlockEntityRenderer (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_827<T extends class_2586, S> {
    default boolean method_33892(T blockEntity, class_243 camera) {
        return false;
    }

    default int method_33893() {
        return 64;
    }
}
