/*
 * Keeps three cached precipitation values for one column, valid for a single biome and sea level.
 * Heights up to seaLevel + 17 share one value. Above that, a warm value covers heights up to the
 * highest warm height stored, and a cold value covers heights from the lowest snowy height stored.
 * A changed biome or sea level makes get return UNKNOWN until put resets the column.
 */
package org.melmevik.polydium.client.perf;

/**
 * Cached precipitation of one block column for one biome and sea level: a value for heights near the
 * sea level, one for the warm range below the highest warm height seen and one for the snowy range
 * above the lowest snowy height seen.
 */
public final class PrecipitationColumn {
    public static final int UNKNOWN = -1;

    /**
     * Heights at or below seaLevel + 17 fall into the low band.
     */
    private static final int SNOW_LEVEL_OFFSET = 17;

    private Object biome;
    private int seaLevel;
    private int low = UNKNOWN;
    private int warm = UNKNOWN;
    private int warmTop = Integer.MIN_VALUE;
    private int cold = UNKNOWN;
    private int coldBottom = Integer.MAX_VALUE;

    public static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending, so key(1, -1) is 0x00000001FFFFFFFF.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /**
     * Converts a block coordinate to a quart coordinate, offset by half a quart.
     */
    public static int quart(int block) {
        // Subtraction binds tighter than the shift, so this is (block - 2) >> 2: blocks 2 to 5
        // give 0, block 6 gives 1 and block 1 gives -1.
        return block - 2 >> 2;
    }

    public static int section(int quartY, int minQuartY, int sections) {
        // The quart offset from the bottom is clamped to the valid range and divided by 4. With
        // minQuartY -16, quartY 0 gives 16 and so section 4, and heights out of range map to the
        // first or last section.
        return Math.max(0, Math.min(quartY - minQuartY, sections * 4 - 1)) >> 2;
    }

    public int get(Object biome, int seaLevel, int y) {
        // The biome is compared by identity.
        if (this.biome != biome || this.seaLevel != seaLevel) {
            return UNKNOWN;
        }
        if (y <= seaLevel + SNOW_LEVEL_OFFSET) {
            return low;
        }
        // The warm range is checked before the cold one, so a height inside both returns warm.
        // Heights between warmTop and coldBottom stay UNKNOWN.
        if (y <= warmTop) {
            return warm;
        }
        if (y >= coldBottom) {
            return cold;
        }
        return UNKNOWN;
    }

    public void put(Object biome, int seaLevel, int y, int value, boolean snow) {
        // A different biome or sea level discards all three values and both bounds before storing.
        if (this.biome != biome || this.seaLevel != seaLevel) {
            this.biome = biome;
            this.seaLevel = seaLevel;
            low = cold = warm = UNKNOWN;
            warmTop = Integer.MIN_VALUE;
            coldBottom = Integer.MAX_VALUE;
        }
        if (y <= seaLevel + SNOW_LEVEL_OFFSET) {
            low = value;
        } else if (snow) {
            cold = value;
            // coldBottom only moves down and warmTop below only moves up, so each range grows to
            // cover every height stored for it.
            coldBottom = Math.min(coldBottom, y);
        } else {
            warm = value;
            warmTop = Math.max(warmTop, y);
        }
    }
}
