/* Stand-in for Minecraft's Fluid (26.x names, plain). */
package net.minecraft.world.level.material;

public class Fluid {
    public boolean isSame(Fluid other) {
        return this == other;
    }
}
