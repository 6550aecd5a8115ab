/* Stand-in for Sodium's OptionImpact (plain). */
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionImpact {
    LOW
}
