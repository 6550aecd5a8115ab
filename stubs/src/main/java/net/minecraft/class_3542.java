/* Stand-in for Minecraft's StringIdentifiable (intermediary class_3542, plain). */
package net.minecraft;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

public interface class_3542 {
    String method_15434();

    static <E extends Enum<E> & class_3542> Codec<E> method_28140(Supplier<E[]> values) {
        return new Codec<>() {
        };
    }
}
