/*
 * Computes a moving box's collided movement by walking the block cells around its swept volume one
 * chunk column and one section at a time, and passing only the collision shapes that can touch the
 * swept box to class_1297.method_20737. collide is the only entry point. mayReachNeighborCells
 * decides for each section whether the outer ring of cells must be read, and mayCollide and
 * class_259.method_1074 filter the candidates. A Memo owned by the caller short-circuits a repeat
 * of an empty single-section search. The palette version and the cached reach answer live on the
 * class_2841 instances through Reach, and version() reads the version with an acquire fence.
 */
package org.melmevik.polydium.client.perf;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_247;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_4076;
import net.minecraft.class_631;
import net.minecraft.class_638;

/**
 * Particle collision that scans the block states around the swept box directly and skips cells that
 * cannot touch it. When a search inside a single section finds nothing solid, its region is
 * remembered together with the section's palette version so the next identical search is skipped.
 */
public final class ParticleAirCollision {
    /**
     * Widens the swept bounds before flooring, so a box edge lying exactly on a cell boundary
     * still pulls in the neighbouring cell; a min x of 4.0 floors from 3.9999999 to 3 rather than
     * 4.
     */
    private static final double EPSILON = 1.0E-7D;
    /**
     * These values count how many outer planes of the search region a cell lies on: 0 for
     * interior, 1 for face, 2 for edge and 3 for corner.
     */
    private static final int TYPE_FACE = 1;
    private static final int TYPE_EDGE = 2;
    private static final int TYPE_CORNER = 3;

    private ParticleAirCollision() {
    }

    /**
     * Returns the collided movement, or {@code null} when the world cannot be scanned this way and the
     * caller has to use the regular collision.
     */
    public static class_243 collide(class_1937 level, class_3726 context, class_238 box, class_243 movement, Memo memo) {
        // For any level on which method_27982 holds, the method returns null so that the regular
        // collision is used.
        if (level.method_27982()) {
            return null;
        }
        double dx = movement.field_1352;
        double dy = movement.field_1351;
        double dz = movement.field_1350;
        // Each axis spans the box extended by the movement in its own direction, widened by
        // EPSILON and then by one extra cell on both sides. For example, box x from 3.2 to 3.4
        // moving dx = -0.5 gives floor(2.6999999) - 1 = 1 up to floor(3.4000001) + 1 = 4.
        int minX = class_3532.method_15357(box.field_1323 + Math.min(dx, 0.0D) - EPSILON) - 1;
        int maxX = class_3532.method_15357(box.field_1320 + Math.max(dx, 0.0D) + EPSILON) + 1;
        int minY = class_3532.method_15357(box.field_1322 + Math.min(dy, 0.0D) - EPSILON) - 1;
        int maxY = class_3532.method_15357(box.field_1325 + Math.max(dy, 0.0D) + EPSILON) + 1;
        int minZ = class_3532.method_15357(box.field_1321 + Math.min(dz, 0.0D) - EPSILON) - 1;
        int maxZ = class_3532.method_15357(box.field_1324 + Math.max(dz, 0.0D) + EPSILON) + 1;

        // Only a class_638 supplies client chunks; any other level reads chunks through
        // method_22338 and is never memoised.
        class_631 clientChunks = level instanceof class_638 clientLevel ? clientLevel.method_2935() : null;
        // A hit means the same region was last searched within a single section, with the same
        // states object and version, and found nothing, so the movement is returned without
        // reading any block.
        if (memo != null && memo.matches(minX, minY, minZ, maxX, maxY, maxZ)) {
            return movement;
        }

        // These track the last section visited; they become the memo entry only when exactly one
        // section was scanned.
        class_2826 only = null;
        class_2841<class_2680> onlyStates = null;
        int onlyVersion = 0;
        // Starts true only when there is a memo and client chunks, and is cleared by a missing
        // chunk or a second section.
        boolean memoizable = memo != null && clientChunks != null;
        // pos, swept, sweptShape and shapes are created lazily, so a search with no candidate
        // allocates nothing; pos staying null also shows that no state passed the state filter.
        class_2338.class_2339 pos = null;
        class_238 swept = null;
        class_265 sweptShape = null;
        List<class_265> shapes = null;

        // The chunk range comes from class_4076.method_18675 of the cell bounds, and each chunk
        // then clips the cell range to its own 16 cells starting at chunkX << 4.
        int maxChunkX = class_4076.method_18675(maxX);
        int maxChunkZ = class_4076.method_18675(maxZ);
        for (int chunkX = class_4076.method_18675(minX); chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = class_4076.method_18675(minZ); chunkZ <= maxChunkZ; chunkZ++) {
                class_1922 getter = chunkAt(level, clientChunks, chunkX, chunkZ);
                // A missing chunk adds no shapes, so its cells act as empty, but the result must
                // then not be memoised.
                if (getter == null) {
                    memoizable = false;
                    continue;
                }
                // A getter that is not a class_2791 cannot be read by section, so the whole call
                // falls back with null.
                if (!(getter instanceof class_2791 chunk)) {
                    return null;
                }

                // Horizontal cells outside the chunk are opened by the neighbouring pass with the
                // same condition, so each cell is visited exactly once and this skips nothing.
                int fromX = Math.max(minX, chunkX << 4);
                int toX = Math.min(maxX, (chunkX << 4) + 15);
                int fromZ = Math.max(minZ, chunkZ << 4);
                int toZ = Math.min(maxZ, (chunkZ << 4) + 15);
                // The vertical range is clipped to method_31607 through method_31600 - 1, so only
                // sections inside the chunk are indexed.
                int bottom = Math.max(minY, chunk.method_31607());
                int top = Math.min(maxY, chunk.method_31600() - 1);
                class_2826[] sections = chunk.method_12006();
                int maxSectionY = class_4076.method_18675(top);
                for (int sectionY = class_4076.method_18675(bottom); sectionY <= maxSectionY; sectionY++) {
                    // method_31603 turns the section coordinate into an index into the sections
                    // array.
                    class_2826 section = sections[chunk.method_31603(sectionY)];
                    if (only != null) {
                        // The memo covers a single section only.
                        memoizable = false;
                    }
                    // The section is recorded before the method_38292 skip, so a skipped section
                    // still counts as the visited one for the memo and for the one-section rule.
                    only = section;
                    onlyStates = section.method_12265();
                    // The version is read before any block of the section is examined, and this is
                    // the version the memo stores.
                    onlyVersion = version(onlyStates);
                    if (section.method_38292()) {
                        continue;
                    }
                    // Unless the section holds blocks that reach past their own cell, the outermost
                    // ring of the search region cannot collide and is skipped.
                    int inset = mayReachNeighborCells(onlyStates, onlyVersion, section) ? 0 : 1;
                    // With inset 1 every range drops its outermost cell on each side, so every
                    // visited cell has type 0; with inset 0 the ring cells are read and
                    // classified.
                    int fromY = Math.max(Math.max(bottom, minY + inset), sectionY << 4);
                    int toY = Math.min(Math.min(top, maxY - inset), (sectionY << 4) + 15);
                    int insetToZ = Math.min(toZ, maxZ - inset);
                    int insetToX = Math.min(toX, maxX - inset);
                    for (int y = fromY; y <= toY; y++) {
                        // yFaces, yzFaces and type each add one per axis on which the cell sits on
                        // the region's bound. For example, x == minX and y == maxY with z inside
                        // gives type 2, an edge.
                        int yFaces = y == minY || y == maxY ? 1 : 0;
                        for (int z = Math.max(fromZ, minZ + inset); z <= insetToZ; z++) {
                            int yzFaces = yFaces + (z == minZ || z == maxZ ? 1 : 0);
                            for (int x = Math.max(fromX, minX + inset); x <= insetToX; x++) {
                                int type = yzFaces + (x == minX || x == maxX ? 1 : 0);
                                // Corner cells of the ring are skipped without being read.
                                if (type == TYPE_CORNER) {
                                    continue;
                                }
                                // The & 15 reduces each coordinate to the section-local range 0 to
                                // 15, and this also holds for negative coordinates.
                                class_2680 state = section.method_12254(x & 15, y & 15, z & 15);
                                // A state for which method_26215 holds is never a candidate. A
                                // face cell keeps only states with method_26209, and an edge cell
                                // keeps only class_2246.field_10008, the same states
                                // reachesNeighborCells counts.
                                if (state.method_26215()
                                        || type == TYPE_FACE && !state.method_26209()
                                        || type == TYPE_EDGE && !state.method_27852(class_2246.field_10008)) {
                                    continue;
                                }
                                // The first candidate creates the mutable position and the swept
                                // box, which is box.method_18804(movement) computed once per call.
                                if (pos == null) {
                                    pos = new class_2338.class_2339();
                                    swept = box.method_18804(movement);
                                }
                                pos.method_10103(x, y, z);
                                class_265 shape = state.method_26194(level, pos, context);
                                // The bounds test runs before the shape is moved, so candidates
                                // that cannot touch are dropped without creating a moved shape.
                                if (!mayCollide(shape, swept, x, y, z)) {
                                    continue;
                                }
                                // The identity check has to come before method_1096 replaces shape
                                // with the moved one; a full shape that passed mayCollide skips
                                // the exact test.
                                boolean full = shape == class_259.method_1077();
                                shape = shape.method_1096(x, y, z);
                                if (!full) {
                                    if (sweptShape == null) {
                                        // The swept box shape is built at most once per call, and
                                        // only when the first non-full candidate needs it.
                                        sweptShape = class_259.method_1078(swept);
                                    }
                                    // A non-full shape is collected only if class_259.method_1074
                                    // with class_247.field_16896 also holds against the swept box
                                    // shape.
                                    if (!class_259.method_1074(shape, sweptShape, class_247.field_16896)) {
                                        continue;
                                    }
                                }
                                if (shapes == null) {
                                    shapes = new ArrayList<>(4);
                                }
                                shapes.add(shape);
                            }
                        }
                    }
                }
            }
        }
        // Once any shape has been collected, the final movement is class_1297.method_20737 over
        // the box and those shapes, and the memo is left untouched.
        if (shapes != null) {
            return class_1297.method_20737(movement, box, shapes);
        }
        // Only a search within one section that met no solid block is remembered.
        if (memoizable && only != null && pos == null && onlyVersion >= 0) {
            memo.remember(only, onlyStates, onlyVersion, minX, minY, minZ, maxX, maxY, maxZ);
        }
        return movement;
    }

    /**
     * With client chunks, the lookup uses method_2857 with class_2806.field_12803 and false;
     * otherwise it uses the level's method_22338. collide treats a null result as a missing chunk.
     */
    private static class_1922 chunkAt(class_1937 level, class_631 clientChunks, int chunkX, int chunkZ) {
        return clientChunks != null
                ? clientChunks.method_2857(chunkX, chunkZ, class_2806.field_12803, false)
                : level.method_22338(chunkX, chunkZ);
    }

    /**
     * The search region of the most recent particle that found nothing to collide with, together with
     * the section's block states and their palette version at that time.
     */
    public static final class Memo {
        /**
         * This stays null until the first remember, so a fresh memo never matches.
         */
        private class_2826 section;
        private class_2841<class_2680> states;
        private int version;
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;

        /**
         * A match needs all six bounds equal, the section still holding the same states object,
         * and that object's version unchanged.
         */
        boolean matches(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            return section != null
                    && this.minX == minX && this.minY == minY && this.minZ == minZ
                    && this.maxX == maxX && this.maxY == maxY && this.maxZ == maxZ
                    && section.method_12265() == states && version(states) == version;
        }

        /**
         * Overwrites the previous entry, so each Memo keeps a single region.
         */
        void remember(class_2826 section, class_2841<class_2680> states, int version, int minX, int minY,
                int minZ, int maxX, int maxY, int maxZ) {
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
     * Implemented on {@link class_2841}.
     */
    public interface Reach {
        /** The palette version, or a negative value while nothing may be memoised against it. */
        int polydium$paletteVersion();

        void polydium$bumpPaletteVersion();

        void polydium$detachPaletteVersion();

        /** Cached answer to {@link #mayReachNeighborCells}: the palette version above the lowest bit. */
        int polydium$reachCode();

        void polydium$setReachCode(int reachCode);
    }

    /**
     * Every section of the chunk is visited, including sections that collide would never scan.
     */
    public static void detach(class_2818 chunk) {
        for (class_2826 section : chunk.method_12006()) {
            ((Reach) section.method_12265()).polydium$detachPaletteVersion();
        }
    }

    private static int version(class_2841<class_2680> states) {
        int version = ((Reach) states).polydium$paletteVersion();
        // The acquire fence stops later reads, such as the block states the caller inspects, from
        // being ordered before this version read.
        VarHandle.acquireFence();
        return version;
    }

    /**
     * Whether the section holds a block that can reach into neighbouring cells, cached per palette
     * version in the states' reach code.
     */
    private static boolean mayReachNeighborCells(class_2841<class_2680> states, int paletteVersion, class_2826 section) {
        Reach reach = (Reach) states;
        // Only the low 30 bits are kept, so shifting left by one still fits in an int with the
        // sign bit clear.
        int version = paletteVersion & 0x3FFFFFFF;
        int code = reach.polydium$reachCode();
        // The code holds the version shifted left by one, with the answer in bit 0. For example,
        // version 5 with reaching blocks is stored as 11, and 11 >>> 1 == 5 is a hit.
        if (code >>> 1 == version) {
            return (code & 1) != 0;
        }
        // On a miss the section is scanned with method_19523 and reachesNeighborCells, and the
        // answer is stored for this version.
        boolean reaches = section.method_19523(ParticleAirCollision::reachesNeighborCells);
        reach.polydium$setReachCode(version << 1 | (reaches ? 1 : 0));
        return reaches;
    }

    /**
     * Blocks whose collision shape can extend beyond their own cell.
     */
    private static boolean reachesNeighborCells(class_2680 state) {
        return state.method_26209() || state.method_27852(class_2246.field_10008);
    }

    /**
     * Cheap bounds test whether the shape, placed at the given cell, can overlap the box.
     */
    private static boolean mayCollide(class_265 shape, class_238 box, int x, int y, int z) {
        // For a full shape it is enough to test the unit cell at x, y, z against the box with
        // method_1003.
        if (shape == class_259.method_1077()) {
            return box.method_1003(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
        }
        // Otherwise a shape for which method_1110 holds is rejected, and the shape's per-axis
        // bounds, offset by the cell, must overlap the box strictly on all three axes, so shapes
        // that only touch the box are rejected.
        return !shape.method_1110()
                && shape.method_1091(class_2350.class_2351.field_11048) + x < box.field_1320
                && shape.method_1105(class_2350.class_2351.field_11048) + x > box.field_1323
                && shape.method_1091(class_2350.class_2351.field_11052) + y < box.field_1325
                && shape.method_1105(class_2350.class_2351.field_11052) + y > box.field_1322
                && shape.method_1091(class_2350.class_2351.field_11051) + z < box.field_1324
                && shape.method_1105(class_2350.class_2351.field_11051) + z > box.field_1321;
    }
}
