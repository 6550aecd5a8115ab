/* Stand-in for Minecraft's class_3999 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_3999 {
    class_3999 field_17827 = new class_3999() {
    };
    class_3999 field_62622 = new class_3999() {
    };

    default class_287 method_18130(class_289 tesselator, class_1060 textureManager) {
        return null;
    }
}
