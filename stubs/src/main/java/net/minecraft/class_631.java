/* Stand-in for Minecraft's class_631 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_631 {
    public class_2818 method_2857(int chunkX, int chunkZ, class_2806 status, boolean create) {
        return null;
    }

    public class_2818 method_12126(int chunkX, int chunkZ, boolean create) {
        return null;
    }
}
