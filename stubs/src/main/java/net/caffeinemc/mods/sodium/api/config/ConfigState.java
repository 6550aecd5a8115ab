/* Stand-in for Sodium's ConfigState (plain). */
package net.caffeinemc.mods.sodium.api.config;

public class ConfigState {
}
