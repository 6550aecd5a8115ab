/* Stand-in for Minecraft's class_2841 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.function.Predicate;

public class class_2841<T> implements class_7522<T> {
    public T method_12321(int x, int y, int z) {
        return null;
    }

    public boolean method_19526(Predicate<T> predicate) {
        return false;
    }
}
