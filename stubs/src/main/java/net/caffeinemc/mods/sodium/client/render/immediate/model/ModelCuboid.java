/* Stand-in for Sodium's ModelCuboid (plain). */
package net.caffeinemc.mods.sodium.client.render.immediate.model;

public class ModelCuboid {
}
