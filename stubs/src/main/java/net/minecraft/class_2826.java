/* Stand-in for Minecraft's class_2826 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.function.Predicate;

public class class_2826 {
    public class_2841<class_2680> method_12265() {
        return null;
    }

    /**
     * Always true; Minecraft checks whether any block is non-air.
     */
    public boolean method_38292() {
        return true;
    }

    public class_2680 method_12254(int x, int y, int z) {
        return null;
    }

    public boolean method_19523(Predicate<class_2680> predicate) {
        return false;
    }

    public class_7522<class_6880<class_1959>> method_38294() {
        return null;
    }
}
