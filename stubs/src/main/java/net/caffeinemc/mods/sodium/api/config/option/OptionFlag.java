/* Stand-in for Sodium's OptionFlag (plain). */
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionFlag {
    REQUIRES_GAME_RESTART
}
