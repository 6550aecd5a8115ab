/* Stand-in for Sodium's ConfigBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2960;

public interface ConfigBuilder {
    BooleanOptionBuilder createBooleanOption(class_2960 id);
    ModOptionsBuilder registerOwnModOptions();

    ColorThemeBuilder createColorTheme();

    ExternalPageBuilder createExternalPage();

    OptionGroupBuilder createOptionGroup();

    <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(class_2960 id, Class<E> type);
}
