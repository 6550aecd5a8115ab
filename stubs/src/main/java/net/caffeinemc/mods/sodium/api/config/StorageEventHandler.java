/* Stand-in for Sodium's StorageEventHandler (plain). */
package net.caffeinemc.mods.sodium.api.config;

public interface StorageEventHandler {
}
