/* Stand-in for Sodium's EntityRenderer (plain). */
package net.caffeinemc.mods.sodium.client.render.immediate.model;

public class EntityRenderer {
}
