/* Stand-in for Sodium's OptionGroupBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

public interface OptionGroupBuilder {
    OptionGroupBuilder addOption(OptionBuilder option);
    OptionGroupBuilder addOption(EnumOptionBuilder<?> option);
}
