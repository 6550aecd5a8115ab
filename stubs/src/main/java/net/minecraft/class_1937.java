/* Stand-in for Minecraft's class_1937 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1937 implements class_1922 {
    /**
     * Null here; Minecraft returns a block state.
     */
    public class_2680 method_8320(class_2338 pos) {
        return null;
    }

    public boolean method_27982() {
        return false;
    }

    public class_1922 method_22338(int chunkX, int chunkZ) {
        return null;
    }

    public class_9960 method_54719() {
        return null;
    }
}
