package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.Iterator;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.PolydiumToggles;

/**
 * Hides Sodium render sections whose mesh bounds lie behind the scene depth of a recent frame.
 * {@link OcclusionDepth} reads back a low-resolution copy of the depth buffer a few frames late;
 * each section with geometry is tested once against the latest copy (its bounds projected with that
 * copy's matrix, from that copy's camera) and marked hidden in its region when every depth texel
 * its box covers lies in front of the box. A new copy, or any change that could uncover a section,
 * clears the marks, and the sections are tested again. Culling runs only while it pays for itself
 * ({@link GpuWaitMeter#cullingPays()}).
 */
public final class OcclusionCuller {
    /** A requested capture waits at least this long after the previous one. */
    public static final long MIN_INTERVAL = 4_000_000L;
    /** Captures while culling pays, and while it does not (then only to keep the depth warm). */
    private static final long PAYING_INTERVAL = 16_000_000L;
    private static final long IDLE_INTERVAL = 250_000_000L;
    /** A box point closer than this to the camera plane of the capture counts as visible. */
    private static final float NEAR_W = 0.05f;

    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final float[] MATRIX = new float[16];
    private static final OcclusionSectionIterator FILTERED = new OcclusionSectionIterator();
    private static final int[] RECT = new int[4];
    private static final float[] NEAREST = new float[1];
    /** Whether the last {@link #project} call returned false because the box reached the near plane. */
    private static boolean reachesNear;
    /** Marks in a region are valid only while its tested generation equals this. */
    private static int generation = 1;
    private static long depthVersion;
    private static boolean active;

    private OcclusionCuller() {
    }

    /** The time between captures that were not requested. */
    public static long captureInterval() {
        return GpuWaitMeter.cullingPays() ? PAYING_INTERVAL : IDLE_INTERVAL;
    }

    /** Tests the sections of this frame's render lists; called once per frame, before the solid pass. */
    public static void cull(ChunkRenderListIterable lists, ChunkRenderMatrices matrices, double cameraX, double cameraY, double cameraZ) {
        long start = System.nanoTime();
        boolean wasActive = active;
        active = PolydiumToggles.occlusionCulling && GpuWaitMeter.cullingPays();
        if (!active) {
            if (wasActive) generation++;
            return;
        }
        VIEW_PROJECTION.set(matrices.projection()).mul(matrices.modelView()).get(MATRIX);
        OcclusionDepth.describeFrame(MATRIX, cameraX, cameraY, cameraZ);
        long version = OcclusionDepth.latestVersion();
        if (version == 0) {
            OcclusionDepth.requestCapture();
            GpuWaitMeter.addCullFrame(System.nanoTime() - start, false, false);
            return;
        }
        if (version != depthVersion) {
            depthVersion = version;
            generation++;
        }
        boolean tested = false;
        boolean hiding = false;
        Iterator<ChunkRenderList> iterator = lists.iterator(false);
        while (iterator.hasNext()) {
            ChunkRenderList list = iterator.next();
            RenderRegion region = list.getRegion();
            RegionOcclusion occlusion = (RegionOcclusion) region;
            if (occlusion.polydium$getTestedGeneration() != generation) {
                clear(occlusion.polydium$getHiddenSections());
                clear(occlusion.polydium$getTestedSections());
                occlusion.polydium$setTestedGeneration(generation);
            }
            ByteIterator sections = list.sectionsWithGeometryIterator(false);
            if (sections == null) continue;
            long[] testedBits = occlusion.polydium$getTestedSections();
            long[] hiddenBits = occlusion.polydium$getHiddenSections();
            while (sections.hasNext()) {
                int section = sections.nextByteAsInt();
                if ((testedBits[section >>> 6] >>> section & 1) == 0) {
                    testedBits[section >>> 6] |= 1L << section;
                    tested = true;
                    if (hidden(region, section, (int) occlusion.polydium$getSectionBounds()[section])) {
                        hiddenBits[section >>> 6] |= 1L << section;
                        occlusion.polydium$setHiddenAfter(OcclusionDepth.latestSequence());
                        hiding = true;
                    }
                }
                int animated = occlusion.polydium$getAnimatedBounds()[section];
                if (animated != 0 && (hiddenBits[section >>> 6] >>> section & 1) == 0) {
                    OcclusionDepth.addFrameAnimated(blockX(region, section), blockY(region, section), blockZ(region, section), animated);
                }
            }
        }
        GpuWaitMeter.addCullFrame(System.nanoTime() - start, tested, hiding);
    }

    /**
     * The sections of {@code sections} that are not hidden; the same iterator when the region hides
     * none, null when it hides all. The returned iterator is reused by the next call.
     */
    public static ByteIterator filter(ChunkRenderList list, ByteIterator sections) {
        if (!active || sections == null) return sections;
        RegionOcclusion occlusion = (RegionOcclusion) list.getRegion();
        long[] hiddenBits = occlusion.polydium$getHiddenSections();
        if (occlusion.polydium$getTestedGeneration() != generation || isEmpty(hiddenBits)) return sections;
        FILTERED.reset();
        while (sections.hasNext()) {
            int section = sections.nextByteAsInt();
            if ((hiddenBits[section >>> 6] >>> section & 1) == 0) FILTERED.add(section);
        }
        return FILTERED.isEmpty() ? null : FILTERED;
    }

    /** A visible section's bounds changed: it is tested again. */
    public static void boundsChanged(RenderRegion region, int section) {
        long[] testedBits = ((RegionOcclusion) region).polydium$getTestedSections();
        testedBits[section >>> 6] &= ~(1L << section);
    }

    /**
     * A hidden section was rebuilt: it is shown and tested again, against a capture taken soon, since
     * the depth it was hidden by may not hold for its new mesh.
     */
    public static void hiddenRebuilt(RenderRegion region, int section) {
        RegionOcclusion occlusion = (RegionOcclusion) region;
        occlusion.polydium$getHiddenSections()[section >>> 6] &= ~(1L << section);
        occlusion.polydium$getTestedSections()[section >>> 6] &= ~(1L << section);
        OcclusionDepth.requestCapture();
    }

    /**
     * A section's opaque shape changed. When the latest depth may still hold its old shape (it was
     * visible, or hidden only after that capture was taken), sections hidden behind it could now be
     * in view: every mark is cleared and a capture is requested.
     */
    public static void occluderChanged(RenderRegion region, int section, int previousBounds, long hiddenAfter) {
        if (previousBounds == 0 || OcclusionDepth.latestSequence() > hiddenAfter) return;
        generation++;
        OcclusionDepth.requestCapture();
    }

    /** Drops every mark and the captured depth, as on a level change. */
    public static void reset() {
        generation++;
        depthVersion = 0;
        OcclusionDepth.reset();
    }

    /** Whether the section's bounds lie behind the latest captured depth. */
    private static boolean hidden(RenderRegion region, int section, int bounds) {
        if (bounds == 0 || !project(blockX(region, section), blockY(region, section), blockZ(region, section), bounds)) return false;
        int left = RECT[0], right = RECT[1], bottom = RECT[2], top = RECT[3];
        float nearest = NEAREST[0];
        if (coversExcluded(left, right, bottom, top)) return false;
        float[] depth = OcclusionDepth.latestDepth();
        for (int row = bottom; row <= top; row++) {
            for (int column = left, index = row * OcclusionDepth.WIDTH + left; column <= right; column++, index++) {
                if (depth[index] >= nearest) return false;
            }
        }
        return true;
    }

    /** Whether the texel rectangle meets the box of an animated block left out of the latest capture. */
    private static boolean coversExcluded(int left, int right, int bottom, int top) {
        IntArrayList excluded = OcclusionDepth.latestExcluded();
        for (int index = 0; index + 3 < excluded.size(); index += 4) {
            // A box crossing the capture's near plane covers an unknown part of the screen.
            if (!project(excluded.getInt(index), excluded.getInt(index + 1), excluded.getInt(index + 2), excluded.getInt(index + 3))) {
                if (reachesNear) return true;
                continue;
            }
            if (RECT[0] <= right && RECT[1] >= left && RECT[2] <= top && RECT[3] >= bottom) return true;
        }
        return false;
    }

    /**
     * Projects the packed bounds at the block origin with the latest capture's matrix into
     * {@link #RECT} (left, right, bottom, top texels) and {@link #NEAREST} (window depth). Returns
     * false when the box reaches the capture's near plane or lies outside its view.
     */
    private static boolean project(int blockX, int blockY, int blockZ, int bounds) {
        double originX = blockX - OcclusionDepth.latestX();
        double originY = blockY - OcclusionDepth.latestY();
        double originZ = blockZ - OcclusionDepth.latestZ();
        float[] m = OcclusionDepth.latestMatrix();
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, nearest = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 8; corner++) {
            float x = (float) (originX + ((corner & 1) == 0 ? SectionBounds.min(bounds, 0) : SectionBounds.max(bounds, 0)));
            float y = (float) (originY + ((corner & 2) == 0 ? SectionBounds.min(bounds, 1) : SectionBounds.max(bounds, 1)));
            float z = (float) (originZ + ((corner & 4) == 0 ? SectionBounds.min(bounds, 2) : SectionBounds.max(bounds, 2)));
            float w = m[3] * x + m[7] * y + m[11] * z + m[15];
            reachesNear = w < NEAR_W;
            if (reachesNear) return false;
            float ndcX = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
            float ndcY = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
            float ndcZ = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
            minX = Math.min(minX, ndcX);
            maxX = Math.max(maxX, ndcX);
            minY = Math.min(minY, ndcY);
            maxY = Math.max(maxY, ndcY);
            nearest = Math.min(nearest, ndcZ * 0.5f + 0.5f);
        }
        if (maxX < -1 || minX > 1 || maxY < -1 || minY > 1) return false;
        RECT[0] = texel(minX, OcclusionDepth.WIDTH);
        RECT[1] = texel(maxX, OcclusionDepth.WIDTH);
        RECT[2] = texel(minY, OcclusionDepth.HEIGHT);
        RECT[3] = texel(maxY, OcclusionDepth.HEIGHT);
        NEAREST[0] = nearest;
        return true;
    }

    private static int texel(float ndc, int size) {
        return Math.clamp((int) Math.floor((ndc * 0.5f + 0.5f) * size), 0, size - 1);
    }

    // Sodium numbers a region's 8x4x8 sections as x * 32 + y * 8 + z.
    private static int blockX(RenderRegion region, int section) {
        return region.getOriginX() + (section >>> 5 & 7) * 16;
    }

    private static int blockY(RenderRegion region, int section) {
        return region.getOriginY() + (section >>> 3 & 3) * 16;
    }

    private static int blockZ(RenderRegion region, int section) {
        return region.getOriginZ() + (section & 7) * 16;
    }

    private static void clear(long[] bits) {
        Arrays.fill(bits, 0);
    }

    private static boolean isEmpty(long[] bits) {
        for (long word : bits) {
            if (word != 0) return false;
        }
        return true;
    }
}
