/*
 * Gathers the block collision boxes that a particle's swept box overlaps. collect first turns the
 * box into integer cell bounds and sends entities near the world border to slow. Otherwise it asks
 * the caller-owned Memo whether this exact region was already found empty under the same
 * BlockStamps stamp and epoch; if so it returns null without scanning. The fast path walks the
 * chunks in range, skipping any that fail the world check, then skips null or flagged sections,
 * then visits each cell and asks every block except C_53524147.f_11276734 to add its boxes to a
 * shared list. A scan that meets no such block is remembered in the Memo.
 */
package org.melmevik.polydium.client;

import java.util.List;

import net.minecraft.unmapped.C_14917579;
import net.minecraft.unmapped.C_15815210;
import net.minecraft.unmapped.C_19120995;
import net.minecraft.unmapped.C_28680650;
import net.minecraft.unmapped.C_32594356;
import net.minecraft.unmapped.C_34413895;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_53524147;
import net.minecraft.unmapped.C_56057114;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_81592558;
import net.minecraft.unmapped.C_82690114;
import net.minecraft.unmapped.C_89914243;
import net.minecraft.unmapped.C_97987537;

/**
 * Collects the block collision boxes around a moving particle by walking every chunk and section the swept area
 * touches and testing each block's shape.
 */
public final class ParticleCollisions {
    private ParticleCollisions() {
    }

    /**
     * The collision boxes intersecting the swept area, or {@code null} when there are none. Takes the generic path
     * when the swept area reaches past the world border, and returns no boxes from the memo while the region is
     * unchanged.
     */
    public static List<C_82690114> collect(C_64041439 world, C_42232651 entity, C_82690114 swept, Memo memo) {
        // Each max bound is computed from the box edge plus one and is used as an exclusive end,
        // so minX to maxX - 1 is the inclusive cell range. minY reaches one row lower for blocks
        // whose shape rises above their own cell.
        int minX = C_45510667.m_80489169(swept.f_87518512);
        int maxX = C_45510667.m_80489169(swept.f_89130367 + 1.0D);
        int minY = C_45510667.m_80489169(swept.f_80314167) - 1;
        int maxY = C_45510667.m_80489169(swept.f_98553650 + 1.0D);
        int minZ = C_45510667.m_80489169(swept.f_85940458);
        int maxZ = C_45510667.m_80489169(swept.f_24562106 + 1.0D);

        C_28680650 border = world.m_03846112();
        boolean insideBorder = world.m_36949161(border, entity);
        // Only entities that pass the border check can take the slow path. It is taken when, for x
        // or z, minX + 1 is not above one border value or maxX - 1 is not below another. Entities
        // that fail the check always use the fast path.
        boolean straddlesBorder = insideBorder && (!(minX + 1 > border.m_73344432())
                || !(maxX - 1 < border.m_74577425())
                || !(minZ + 1 > border.m_74339605())
                || !(maxZ - 1 < border.m_97514039()));
        if (straddlesBorder) {
            return slow(world, entity, swept, minX, minY, minZ, maxX, maxY, maxZ, border);
        }

        // Shifting by 4 gives 16-wide chunk indexes, and it also floors negative values. The max
        // side shifts maxX - 1 because maxX is exclusive. For example, minX 14 and maxX 18 cover
        // chunks 0 and 1, while maxX 16 stays in chunk 0.
        int minChunkX = minX >> 4;
        int maxChunkX = (maxX - 1) >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = (maxZ - 1) >> 4;

        // The stamp is taken over the same chunk rectangle that the scan walks. The memo compares
        // it together with all six bounds.
        long stamp = BlockStamps.stamp(world, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
        if (memo.matches(minX, minY, minZ, maxX, maxY, maxZ, stamp)) {
            // null is also what an empty scan returns, so callers see the same result whether or
            // not the memo hit.
            return null;
        }

        boolean anySolid = false;
        List<C_82690114> result = null;
        // A single position object is reused by every set call below, both for chunk checks and
        // for shape queries.
        C_32594356.C_55814880 pos = new C_32594356.C_55814880();
        // Clamping Y to 0..255 keeps sy between 0 and 15 when it indexes sections.
        int fromY = Math.max(minY, 0);
        int toY = Math.min(maxY - 1, 255);

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // The check uses y 64 at the chunk's corner. The slow path does the same check for
                // each column.
                if (!world.m_09893682(pos.m_53471696(cx << 4, 64, cz << 4))) {
                    continue;
                }
                C_14917579 chunk = world.m_27928573(cx, cz);
                if (chunk.m_44951106()) {
                    continue;
                }
                C_56057114[] sections = chunk.m_38475086();

                // The cell range is clipped to this chunk's 16 columns, so no cell is visited
                // twice across neighbouring chunks.
                int x0 = Math.max(minX, cx << 4);
                int x1 = Math.min(maxX - 1, (cx << 4) + 15);
                int z0 = Math.max(minZ, cz << 4);
                int z1 = Math.min(maxZ - 1, (cz << 4) + 15);

                for (int sy = fromY >> 4; sy <= toY >> 4; sy++) {
                    C_56057114 section = sections[sy];
                    if (section == null || section.m_34742482()) {
                        continue;
                    }
                    int y0 = Math.max(fromY, sy << 4);
                    int y1 = Math.min(toY, (sy << 4) + 15);
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            for (int x = x0; x <= x1; x++) {
                                // Masking with 15 turns world coordinates into in-section indexes,
                                // and this works for negatives too: -1 & 15 is 15.
                                C_15815210 state = section.m_37951978(x & 15, y & 15, z & 15);
                                C_81592558 block = state.m_41958956();
                                // The extra row at minY counts only for reachesUp blocks. anySolid
                                // is set even when the block then adds no box, so the memo records
                                // only regions where every visited cell was skipped.
                                if (block != C_53524147.f_11276734 && (y != minY || reachesUp(block))) {
                                    anySolid = true;
                                    // The list is created lazily, with room for 4 boxes, on the
                                    // first candidate block.
                                    if (result == null) {
                                        result = new java.util.ArrayList<>(4);
                                    }
                                    block.m_64404227(world, pos.m_53471696(x, y, z), state, swept, result, entity);
                                }
                            }
                        }
                    }
                }
            }
        }

        // A region that has blocks but yields no boxes is not remembered, so it is scanned again
        // on the next call.
        if (!anySolid) {
            memo.remember(minX, minY, minZ, maxX, maxY, maxZ, stamp);
        }
        return result == null || result.isEmpty() ? null : result;
    }

    /**
     * Only these blocks produce a collision shape above their own row, so the cells one row under the swept area are
     * scanned only for them.
     */
    private static boolean reachesUp(C_81592558 block) {
        return block instanceof C_89914243
                || block instanceof C_97987537
                || block instanceof C_19120995
                || block instanceof C_34413895;
    }

    /**
     * One remembered region: the last area that had no blocks in it. Collision is skipped until the block stamp of
     * that area or the global epoch changes.
     */
    public static final class Memo {
        private long stamp = -1L;
        private long epoch;
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;

        /**
         * A hit needs the same stamp, the current BlockStamps.epoch and all six bounds equal.
         * Changing the static epoch therefore invalidates every Memo at once.
         */
        boolean matches(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, long stamp) {
            return this.stamp == stamp
                    && this.epoch == BlockStamps.epoch
                    && this.minX == minX && this.minY == minY && this.minZ == minZ
                    && this.maxX == maxX && this.maxY == maxY && this.maxZ == maxZ;
        }

        /**
         * The epoch is copied at remember time, so any later change to it makes matches fail.
         */
        void remember(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, long stamp) {
            this.stamp = stamp;
            this.epoch = BlockStamps.epoch;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /**
     * Generic path near the world border: positions outside the border collide as stone.
     */
    private static List<C_82690114> slow(C_64041439 world, C_42232651 entity, C_82690114 swept, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, C_28680650 border) {
        // Unlike the fast path, this scans y from minY to maxY - 1 with no 0..255 clamp. It also
        // asks every state for boxes, with no block filter and no memo.
        List<C_82690114> result = new java.util.ArrayList<>();
        C_15815210 stone = C_53524147.f_55862445.m_52891069();
        C_32594356.C_55814880 pos = new C_32594356.C_55814880();
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                if (!world.m_09893682(pos.m_53471696(x, 64, z))) {
                    continue;
                }
                for (int y = minY; y < maxY; y++) {
                    pos.m_53471696(x, y, z);
                    // Cells that the border check rejects use the default state of
                    // C_53524147.f_55862445 instead of the world's own block.
                    C_15815210 state = border.m_17500029(pos) ? world.m_77852500(pos) : stone;
                    state.m_41958956().m_64404227(world, pos, state, swept, result, entity);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }
}
