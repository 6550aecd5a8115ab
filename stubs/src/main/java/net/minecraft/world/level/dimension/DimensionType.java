/* Stand-in for Minecraft's DimensionType (26.x names, plain). */
package net.minecraft.world.level.dimension;

public class DimensionType {
    public enum Skybox {
        NONE,
        OVERWORLD,
        END
    }
}
