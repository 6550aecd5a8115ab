/* Stand-in for Sodium's BooleanOptionBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2561;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import java.util.function.Supplier;
import java.util.function.Consumer;

public interface BooleanOptionBuilder extends OptionBuilder {
    BooleanOptionBuilder setStorageHandler(Runnable handler);

    BooleanOptionBuilder setName(class_2561 name);

    BooleanOptionBuilder setTooltip(class_2561 tooltip);

    BooleanOptionBuilder setImpact(OptionImpact impact);

    BooleanOptionBuilder setDefaultValue(Boolean value);

    BooleanOptionBuilder setEnabled(boolean enabled);

    BooleanOptionBuilder setBinding(Consumer<Boolean> save, Supplier<Boolean> load);

    BooleanOptionBuilder setApplyHook(Consumer<ConfigState> hook);
}
