/* Stand-in for Sodium's EnumOptionBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.minecraft.class_2561;

public interface EnumOptionBuilder<E extends Enum<E>> {
    static <E extends Enum<E>> Function<E, class_2561> nameProviderFrom(class_2561... names) {
        return value -> names[value.ordinal()];
    }

    EnumOptionBuilder<E> setStorageHandler(StorageEventHandler handler);

    EnumOptionBuilder<E> setName(class_2561 name);

    EnumOptionBuilder<E> setTooltip(Function<E, class_2561> tooltip);

    EnumOptionBuilder<E> setElementNameProvider(Function<E, class_2561> names);

    EnumOptionBuilder<E> setDefaultValue(E value);

    EnumOptionBuilder<E> setFlags(OptionFlag... flags);

    EnumOptionBuilder<E> setBinding(Consumer<E> save, Supplier<E> load);
}
