/* Stand-in for Sodium's OptionPageBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

public interface OptionPageBuilder {
    OptionPageBuilder addOptionGroup(OptionGroupBuilder group);
}
