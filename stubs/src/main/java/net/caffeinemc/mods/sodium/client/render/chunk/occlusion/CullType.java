/* Stand-in for Sodium's CullType (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

public enum CullType {
    LOCAL, REGULAR, WIDE
}
