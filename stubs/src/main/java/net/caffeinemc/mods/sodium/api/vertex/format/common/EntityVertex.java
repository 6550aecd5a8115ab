/* Stand-in for Sodium's EntityVertex (plain). */
package net.caffeinemc.mods.sodium.api.vertex.format.common;

public class EntityVertex {
}
