/* Stand-in for Sodium's ModOptionsBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2960;

public interface ModOptionsBuilder {
    ModOptionsBuilder setName(String name);

    ModOptionsBuilder setIcon(class_2960 icon);

    ModOptionsBuilder setColorTheme(ColorThemeBuilder theme);

    ModOptionsBuilder setVersion(String version);

    ModOptionsBuilder addPage(ExternalPageBuilder page);
}
