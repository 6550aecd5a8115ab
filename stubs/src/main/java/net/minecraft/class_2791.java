/* Stand-in for Minecraft's ChunkAccess (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_2791 {
    class_2680 method_8320(class_2338 pos);
}
