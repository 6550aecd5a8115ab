/* Stand-in for Sodium's ConfigBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2960;

public interface ConfigBuilder {
    BooleanOptionBuilder createBooleanOption(class_2960 id);
}
