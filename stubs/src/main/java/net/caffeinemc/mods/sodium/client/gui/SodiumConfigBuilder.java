/* Stand-in for Sodium's SodiumConfigBuilder (plain). */
package net.caffeinemc.mods.sodium.client.gui;

public class SodiumConfigBuilder {
}
