/* Stand-in for Minecraft's class_1078 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.List;

public class class_1078 {
    public static class_1078 method_4675(class_3300 manager, List<String> definitions, boolean rightToLeft) {
        return new class_1078();
    }
}
