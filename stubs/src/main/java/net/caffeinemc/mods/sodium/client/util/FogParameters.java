/* Stand-in for Sodium's FogParameters (plain): the fog colour and ranges. */
package net.caffeinemc.mods.sodium.client.util;

public record FogParameters(float red, float green, float blue, float alpha, float environmentalStart, float environmentalEnd, float renderStart, float renderEnd) {
}
