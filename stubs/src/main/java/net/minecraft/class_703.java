/* Stand-in for Minecraft's class_703 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.Optional;

public class class_703 {
    public Optional<class_5878> method_34019() {
        return Optional.empty();
    }
}
