/* Stand-in for Sodium's LevelSlice (plain). */
package net.caffeinemc.mods.sodium.client.world;

public class LevelSlice {
}
