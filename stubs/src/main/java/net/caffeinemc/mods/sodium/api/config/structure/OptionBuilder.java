/* Stand-in for Sodium's OptionBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

public interface OptionBuilder {
}
