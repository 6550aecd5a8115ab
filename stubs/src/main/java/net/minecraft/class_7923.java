/* Stand-in for Minecraft's class_7923 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.List;

public class class_7923 {
    public static final Iterable<class_2591<?>> field_41181 = List.of();
    public static final Iterable<class_1299<?>> field_41177 = List.of();
}
