/* Stand-in for Sodium's ModelQuadFacing (plain). */
package net.caffeinemc.mods.sodium.client.model.quad.properties;

public enum ModelQuadFacing {
    ;

    public static final ModelQuadFacing[] VALUES = values();
    public static final int DIRECTIONS = 0;
}
