/* Stand-in for Minecraft's class_7522 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.function.Predicate;

public interface class_7522<T> {
    T method_12321(int x, int y, int z);

    boolean method_19526(Predicate<T> predicate);
}
