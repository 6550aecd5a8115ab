/* Stand-in for Minecraft's class_3300 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.stream.Stream;
import java.util.Optional;

public interface class_3300 {
    Stream<class_3262> method_29213();

    Optional<class_3298> method_14486(class_2960 id);
}
