/*
 * Reports whether a box swept by a movement meets only air blocks. The swept bounds are converted
 * to block coordinates with a one-block margin on each side. The chunk columns covering those
 * bounds are then walked, and each column's clipped range goes to a scan of its sections. A
 * non-air block, or a collision getter that is not a chunk, returns false at once. Unloaded chunks
 * count as air. Nothing is kept between calls.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Whole-box air check over the bounds swept by a movement, widened by one block on each side. Every loaded collision chunk must
/// be an actual [ChunkAccess], and every section touched must be all air or contain only air blocks in the checked range;
/// chunks that are not loaded are skipped.
public final class ParticleAirCollision {

    /**
     * Pushes each bound slightly outward, so a box face lying exactly on a block boundary still
     * includes the block on the other side.
     */
    private static final double EPSILON = 1.0E-7;

    private ParticleAirCollision() {
    }

    public static boolean isOnlyAir(Level level, AABB box, Vec3 movement) {
        double movementX = movement.x;
        double movementY = movement.y;
        double movementZ = movement.z;
        // Only negative movement lowers a minimum and only positive movement raises a maximum. For
        // example, minX 3.2 with movementX -0.5 gives floor(2.7 - 1e-7) - 1 = 1.
        int minX = Mth.floor(box.minX + Math.min(movementX, 0.0D) - EPSILON) - 1;
        int maxX = Mth.floor(box.maxX + Math.max(movementX, 0.0D) + EPSILON) + 1;
        int minY = Mth.floor(box.minY + Math.min(movementY, 0.0D) - EPSILON) - 1;
        int maxY = Mth.floor(box.maxY + Math.max(movementY, 0.0D) + EPSILON) + 1;
        int minZ = Mth.floor(box.minZ + Math.min(movementZ, 0.0D) - EPSILON) - 1;
        int maxZ = Mth.floor(box.maxZ + Math.max(movementZ, 0.0D) + EPSILON) + 1;

        int maxChunkX = SectionPos.blockToSectionCoord(maxX);
        int maxChunkZ = SectionPos.blockToSectionCoord(maxZ);
        for (int chunkX = SectionPos.blockToSectionCoord(minX); chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = SectionPos.blockToSectionCoord(minZ); chunkZ <= maxChunkZ; chunkZ++) {
                BlockGetter chunk = level.getChunkForCollisions(chunkX, chunkZ);
                if (chunk != null) {
                    if (!(chunk instanceof ChunkAccess access)) return false;
                    // The X and Z ranges are clipped to this chunk's 16 blocks. For example, minX
                    // 14 and maxX 18 give chunk 0 the range 14..15 and chunk 1 the range 16..18. Y
                    // is passed unclipped and is clamped to build height in isChunkAir.
                    if (!isChunkAir(access, Math.max(minX, chunkX << 4), Math.min(maxX, (chunkX << 4) + 15), minY, maxY, Math.max(minZ, chunkZ << 4), Math.min(maxZ, (chunkZ << 4) + 15))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean isChunkAir(ChunkAccess chunk, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // Clamping to the chunk's height keeps the section indices derived below inside the
        // getSections array.
        int minimum = Math.max(minY, chunk.getMinY());
        int maximum = Math.min(maxY, chunk.getMaxY());
        LevelChunkSection[] sections = chunk.getSections();
        int lastSection = SectionPos.blockToSectionCoord(maximum);
        for (int sectionY = SectionPos.blockToSectionCoord(minimum); sectionY <= lastSection; sectionY++) {
            LevelChunkSection section = sections[chunk.getSectionIndexFromSectionY(sectionY)];
            // An all-air section has nothing to check, so its per-block loop is skipped.
            if (section.hasOnlyAir()) continue;
            int start = Math.max(minimum, sectionY << 4);
            int end = Math.min(maximum, (sectionY << 4) + 15);
            for (int y = start; y <= end; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        // The coordinates are masked to section-local 0..15. X and Z are already
                        // inside this chunk, and Y inside this section.
                        if (!section.getBlockState(x & 15, y & 15, z & 15).isAir()) return false;
                    }
                }
            }
        }
        return true;
    }
}
