/* Stand-in for Minecraft's XoroshiroRandomSource (26.x names, plain). */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource extends RandomSource {
    private final long seedLo;
    private final long seedHi;

    public XoroshiroRandomSource(long seedLo, long seedHi) {
        this.seedLo = seedLo;
        this.seedHi = seedHi;
    }

    @Override
    public float nextFloat() {
        return 0.0F;
    }

    public static class XoroshiroPositionalRandomFactory implements PositionalRandomFactory {
        @Override
        public RandomSource at(int x, int y, int z) {
            return null;
        }
    }
}
