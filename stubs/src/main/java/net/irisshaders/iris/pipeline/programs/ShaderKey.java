/* Stand-in for Iris's ShaderKey (plain). */
package net.irisshaders.iris.pipeline.programs;

public enum ShaderKey {
    TERRAIN_SOLID, TERRAIN_CUTOUT, TERRAIN_TRANSLUCENT, SHADOW_TERRAIN_SOLID
}
