/* Stand-in for Minecraft's SimpleOption (intermediary class_7172, plain): a value that reports changes to its callback. */
package net.minecraft;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;

public final class class_7172<T> {
    private final String key;
    private final Consumer<T> changeCallback;
    private T value;

    public class_7172(String key, class_7277<T> tooltipFactory, class_7303<T> valueTextGetter, class_7178<T> callbacks, T defaultValue, Consumer<T> changeCallback) {
        this.key = key;
        this.value = defaultValue;
        this.changeCallback = changeCallback;
    }

    public T method_41753() {
        return value;
    }

    /**
     * Stores the value unchecked; Minecraft first validates it through the callbacks and falls
     * back to the default on invalid values.
     */
    public void method_41748(T value) {
        if (!Objects.equals(this.value, value)) {
            this.value = value;
            changeCallback.accept(value);
        }
    }

    @FunctionalInterface
    public interface class_7277<T> {
        class_7919 apply(T value);
    }

    @FunctionalInterface
    public interface class_7303<T> {
        class_2561 toString(class_2561 optionText, T value);
    }

    public interface class_7178<T> {
    }

    public record class_7173<T>(List<T> values, Codec<T> codec) implements class_7178<T> {
    }
}
