/* Stand-in for Sodium's ColorThemeBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

public interface ColorThemeBuilder {
    ColorThemeBuilder setBaseThemeRGB(int rgb);
}
