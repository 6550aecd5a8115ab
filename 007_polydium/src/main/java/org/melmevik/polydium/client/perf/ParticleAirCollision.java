/*
 * Works out how far a particle's box can move before it hits blocks, scanning only the cells the
 * movement could reach, and returns null when the caller must use its own collision path. collide
 * pads the swept cell bounds by one cell and walks them chunk by chunk, then section by section.
 * It skips air-only sections, and it skips the padded outer ring unless the section's palette may
 * hold states that reach past their own cell. Shapes that survive the bounds and clipping tests go
 * to the invoker's collide routine. A Memo keyed on the bounds and on the section's palette
 * identity and version lets a repeated collision-free sweep in one section return at once. The
 * Reach counter on each palette also caches whether any of its states reaches past its cell.
 */
package org.melmevik.polydium.client.perf;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.melmevik.polydium.mixin.client.perf.EntityCollideShapesInvoker;

// Particle collision that skips air and the outer cells of the swept bounds that cannot collide.
public final class ParticleAirCollision {

    /** Padding applied around the swept bounds. */
    private static final double EPSILON = 1.0E-7;

    // Collision exposure by touched-axis count.
    private static final int TYPE_FACE = 1;
    /**
     * The type is the number of axes on which a cell lies on the padded boundary: 0 is interior, a
     * cell at minX and maxY is an edge (2), and a cell at minX, maxY and minZ is a corner (3).
     */
    private static final int TYPE_EDGE = 2;
    private static final int TYPE_CORNER = 3;

    private ParticleAirCollision() {}

    /** Remembers a collision-free sweep inside one section so an identical sweep can skip the scan. */
    public static final class Memo {
        private LevelChunkSection section;
        /**
         * Kept apart from the section, so a section whose container has been swapped stops
         * matching even though the section object is the same.
         */
        private PalettedContainer<BlockState> states;
        private int version;
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;

        /**
         * All six bounds must equal the remembered ones exactly, so a sweep that is a strict
         * subset still rescans; an empty memo, with a null section, never matches.
         */
        boolean matches(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            return this.section != null
                    && this.minX == minX && this.minY == minY && this.minZ == minZ
                    && this.maxX == maxX && this.maxY == maxY && this.maxZ == maxZ
                    // A replaced or edited section misses by identity or palette version.
                    && this.section.getStates() == this.states && ParticleAirCollision.version(this.states) == this.version;
        }

        /**
         * Called only by collide, and only when every chunk was found, the sweep stayed in one
         * section, no cell reached the shape lookup and the version was not negative.
         */
        void remember(LevelChunkSection section, PalettedContainer<BlockState> states,
                      int version, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.section = section;
            this.states = states;
            this.version = version;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /**
     * A palette's version counter and cached reach code: the version's low 30 bits above a may-reach flag in the low bit.
     */
    public interface Reach {

        int polydium$paletteVersion();

        void polydium$bumpPaletteVersion();

        void polydium$detachPaletteVersion();

        int polydium$reachCode();

        void polydium$setReachCode(int code);
    }

    /** Detaches the palette versions of every section of a chunk. */
    public static void detach(LevelChunk chunk) {
        // Each section's container is cast to Reach, so every PalettedContainer reached here must
        // implement it.
        for (LevelChunkSection section : chunk.getSections()) {
            ((Reach) section.getStates()).polydium$detachPaletteVersion();
        }
    }

    /** Reads a palette's version, followed by an acquire fence. */
    private static int version(PalettedContainer<BlockState> states) {
        int version = ((Reach) states).polydium$paletteVersion();
        // Later reads of the section's block data cannot be reordered ahead of this version read.
        VarHandle.acquireFence();
        return version;
    }

    /** The palette's cached reach key, refreshed when its low 30 version bits change. */
    private static boolean mayReachNeighborCells(PalettedContainer<BlockState> states, int paletteVersion, LevelChunkSection section) {
        Reach reach = (Reach) states;
        // Only the low 30 bits are kept, so the shifted version plus the flag fits in a
        // non-negative int and code >>> 1 recovers it; version 5 gives code 11 when a reaching
        // state may be present and 10 when none is.
        int version = paletteVersion & 0x3FFFFFFF;
        int code = reach.polydium$reachCode();
        // A code stored for the same masked version reuses its flag; any other version rescans the
        // palette and rewrites the code.
        if (code >>> 1 == version) return (code & 1) != 0;
        // A true answer only widens the scan to the outer ring of cells.
        boolean reaches = section.maybeHas(ParticleAirCollision::reachesNeighborCells);
        reach.polydium$setReachCode(version << 1 | (reaches ? 1 : 0));
        return reaches;
    }

    /** Whether a state's collision may extend past its own cell: a large collision shape or a moving piston. */
    private static boolean reachesNeighborCells(BlockState state) {
        // These are the same two tests that the face and edge filters in collide apply per cell.
        return state.hasLargeCollisionShape() || state.is(Blocks.MOVING_PISTON);
    }

    /** Sweeps the box along the movement; {@code null} when this scan does not apply to the level or chunk. */
    public static Vec3 collide(Level level, CollisionContext context, AABB box, Vec3 movement, Memo memo) {
        // Debug levels return null so that the caller's own collision runs.
        if (level.isDebug())
            return null;

        // Cell bounds of the swept box, padded by one cell on each side.
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        // Example: box minX 0.2, maxX 0.4, dx 0.5 gives minX floor(0.2 - 1e-7) - 1 = -1 and maxX
        // floor(0.9 + 1e-7) + 1 = 1, so cells -1 to 1 are bounded and cell 0 is the interior.
        int minX = Mth.floor(box.minX + Math.min(dx, 0.0) - EPSILON) - 1;
        int maxX = Mth.floor(box.maxX + Math.max(dx, 0.0) + EPSILON) + 1;
        int minY = Mth.floor(box.minY + Math.min(dy, 0.0) - EPSILON) - 1;
        int maxY = Mth.floor(box.maxY + Math.max(dy, 0.0) + EPSILON) + 1;
        int minZ = Mth.floor(box.minZ + Math.min(dz, 0.0) - EPSILON) - 1;
        int maxZ = Mth.floor(box.maxZ + Math.max(dz, 0.0) + EPSILON) + 1;

        // Only a client level has a chunk cache; other levels read chunks through
        // getChunkForCollisions, and since memoizable needs the cache, their sweeps are never
        // remembered.
        ClientChunkCache clientChunks = level instanceof ClientLevel clientLevel ? clientLevel.getChunkSource() : null;

        // A repeated sweep over the same unchanged, collision-free cells skips the scan.
        if (memo != null && memo.matches(minX, minY, minZ, maxX, maxY, maxZ))
            return movement;

        // These track the last section visited; a second section sets memoizable to false, so at
        // the end they describe the only section exactly when memoizable is still true.
        LevelChunkSection onlySection = null;
        PalettedContainer<BlockState> onlyStates = null;
        int onlyVersion = 0;
        boolean memoizable = memo != null && clientChunks != null;

        // These are created on first need, so a sweep through air allocates nothing; pos staying
        // null also shows that no cell got past the filters.
        BlockPos.MutableBlockPos pos = null;
        AABB swept = null;
        VoxelShape sweptShape = null;
        List<VoxelShape> shapes = null;

        // Chunk coordinates are block >> 4; for minX -1 and maxX 1 the loop visits chunks -1 and
        // 0.
        int maxChunkX = SectionPos.blockToSectionCoord(maxX);
        int maxChunkZ = SectionPos.blockToSectionCoord(maxZ);
        for (int chunkX = SectionPos.blockToSectionCoord(minX); chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = SectionPos.blockToSectionCoord(minZ); chunkZ <= maxChunkZ; chunkZ++) {
                BlockGetter getter = chunkAt(level, clientChunks, chunkX, chunkZ);
                if (getter == null) {
                    // A missing chunk is skipped; the result then must not be memoized.
                    memoizable = false;
                    continue;
                }
                // Getters that are not chunks fall back.
                if (!(getter instanceof ChunkAccess chunk))
                    return null;

                // These clamp the bounds to this chunk's 16 columns; in chunk -1 with minX -1 and
                // maxX 1, x runs from -1 to -1 only, and bottom and top clamp y to the chunk's
                // height.
                int fromX = Math.max(minX, chunkX << 4);
                int toX = Math.min(maxX, (chunkX << 4) + 15);
                int fromZ = Math.max(minZ, chunkZ << 4);
                int toZ = Math.min(maxZ, (chunkZ << 4) + 15);
                int bottom = Math.max(minY, chunk.getMinY());
                int top = Math.min(maxY, chunk.getMaxY());
                LevelChunkSection[] sections = chunk.getSections();
                int maxSectionY = SectionPos.blockToSectionCoord(top);
                for (int sectionY = SectionPos.blockToSectionCoord(bottom); sectionY <= maxSectionY; sectionY++) {
                    LevelChunkSection section = sections[chunk.getSectionIndexFromSectionY(sectionY)];

                    // A sweep touching more than one section is not memoized.
                    if (onlySection != null)
                        memoizable = false;
                    onlySection = section;
                    onlyStates = section.getStates();
                    // This version is read before any block of the section, and it is the one a
                    // memo would store.
                    onlyVersion = version(onlyStates);

                    // Air-only sections have already done the bookkeeping above, so they still
                    // count as the one section and can be remembered.
                    if (section.hasOnlyAir())
                        continue;

                    // Without blocks reaching into neighbouring cells, the outer ring of cells cannot collide.
                    int inset = mayReachNeighborCells(onlyStates, onlyVersion, section) ? 0 : 1;
                    // An inset of 1 trims one cell from each side of the padded bounds, so in the
                    // example above x shrinks from -1..1 to 0..0 and only interior cells are read.
                    int fromY = Math.max(Math.max(bottom, minY + inset), sectionY << 4);
                    int toY = Math.min(Math.min(top, maxY - inset), (sectionY << 4) + 15);
                    int insetToZ = Math.min(toZ, maxZ - inset);
                    int insetToX = Math.min(toX, maxX - inset);

                    for (int y = fromY; y <= toY; y++) {
                        // faces, zFaces and type count boundary axes one at a time; with an inset
                        // of 1 they always stay 0.
                        int faces = (y == minY || y == maxY) ? 1 : 0;
                        for (int z = Math.max(fromZ, minZ + inset); z <= insetToZ; z++) {
                            int zFaces = faces + ((z == minZ || z == maxZ) ? 1 : 0);
                            for (int x = Math.max(fromX, minX + inset); x <= insetToX; x++) {
                                int type = zFaces + ((x == minX || x == maxX) ? 1 : 0);
                                // Corner cells of the padded bounds are skipped.
                                if (type == TYPE_CORNER)
                                    continue;

                                // Masking with 15 gives the in-section offset for negative
                                // coordinates too, since -1 & 15 is 15.
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (state.isAir())
                                    continue;
                                // Face cells matter only for large shapes, edge cells only for moving pistons.
                                if (type == TYPE_FACE && !state.hasLargeCollisionShape())
                                    continue;
                                if (type == TYPE_EDGE && !state.is(Blocks.MOVING_PISTON))
                                    continue;

                                if (pos == null) {
                                    pos = new BlockPos.MutableBlockPos();
                                    // swept is the box stretched along the movement, and the
                                    // bounds and clipping tests below measure against it.
                                    swept = box.expandTowards(movement);
                                }
                                pos.set(x, y, z);
                                VoxelShape shape = context.getCollisionShape(state, level, pos);

                                // Shapes come in cell-local coordinates, so mayCollide offsets
                                // their bounds by the cell position.
                                if (!mayCollide(shape, swept, x, y, z))
                                    continue;
                                // A full cube that passed the bounds test does intersect the swept box.
                                boolean full = shape == Shapes.block();
                                // The full-cube identity test has to come before move, because the
                                // moved shape is no longer Shapes.block().
                                shape = shape.move(x, y, z);
                                if (!full) {
                                    // Only exact clipping can prove a smaller shape cannot block.
                                    if (sweptShape == null)
                                        sweptShape = Shapes.create(swept);
                                    if (!Shapes.joinIsNotEmpty(shape, sweptShape, BooleanOp.AND))
                                        continue;
                                }
                                if (shapes == null)
                                    shapes = new ArrayList<>(4);
                                shapes.add(shape);
                            }
                        }
                    }
                }
            }
        }

        // If any shape was collected, the whole movement and the original box go through the
        // invoker; the scan itself only chooses the candidates.
        if (shapes != null)
            return EntityCollideShapesInvoker.polydium$collideWithShapes(movement, box, shapes);

        // A collision-free sweep within one section is remembered.
        if (memoizable && onlySection != null && pos == null && onlyVersion >= 0)
            memo.remember(onlySection, onlyStates, onlyVersion, minX, minY, minZ, maxX, maxY, maxZ);
        // No shape touches the swept box, so the movement comes back unchanged.
        return movement;
    }

    // A loaded client chunk without loading more, or the level's collision chunk.
    private static BlockGetter chunkAt(Level level, ClientChunkCache clientChunks, int chunkX, int chunkZ) {
        // The client path asks for a FULL chunk without loading, so an absent chunk yields null
        // and the caller skips it.
        return clientChunks != null
                ? clientChunks.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false)
                : level.getChunkForCollisions(chunkX, chunkZ);
    }

    /**
     * Whether the shape's bounds at the cell overlap the box, without a {@link net.minecraft.world.phys.AABB} allocation for the
     * common full cube.
     */
    private static boolean mayCollide(VoxelShape shape, AABB box, int x, int y, int z) {
        if (shape == Shapes.block()) {
            // Example: cell (0,0,0) against a swept box spanning x 0.2 to 0.9 overlaps on x, since
            // 0 < 0.9 and 1 > 0.2.
            return box.intersects(x, y, z, x + 1.0, y + 1.0, z + 1.0);
        }
        // Strict comparisons mean a shape that only touches a face of the box does not count, and
        // an empty shape is rejected before its bounds are read.
        return !shape.isEmpty()
                && shape.min(Direction.Axis.X) + x < box.maxX
                && shape.max(Direction.Axis.X) + x > box.minX
                && shape.min(Direction.Axis.Y) + y < box.maxY
                && shape.max(Direction.Axis.Y) + y > box.minY
                && shape.min(Direction.Axis.Z) + z < box.maxZ
                && shape.max(Direction.Axis.Z) + z > box.minZ;
    }
}
