/*
 * Checks pure math helpers against reference results. ZyxRotation is compared with JOML's own
 * rotateZYX, and NearestPlaneOrder is run on a hand-built off-heap vertex buffer. DebugLineClip is
 * given line endpoint arrays, TransformWrites is given direct and heap buffers, and the cache and
 * key arithmetic of PrecipitationColumn and the distance check of BlockEntityDistance are also
 * covered. Each test builds its own inputs, and the plane-sort test frees its native buffer in a
 * finally block.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_827;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

/** Vertex, matrix and distance math of the render helpers. */
class GeometryHelpersTest {
    @Test
    void zyxRotationMatchesRotatingEachMatrix() {
        Matrix4f pose = new Matrix4f().translate(1, 2, 3).rotateX(0.3f);
        Matrix3f normal = new Matrix3f().rotateY(0.7f);
        Matrix4f expectedPose = new Matrix4f(pose).rotateZYX(0.4f, -1.1f, 2.0f);
        Matrix3f expectedNormal = new Matrix3f(normal).rotateZYX(0.4f, -1.1f, 2.0f);
        // rotate changes both matrices in place, so they are compared with copies rotated by JOML,
        // and 1e-5 absorbs float rounding.
        ZyxRotation.rotate(pose, normal, 0.4f, -1.1f, 2.0f);
        assertTrue(pose.equals(expectedPose, 1e-5f), pose + " vs " + expectedPose);
        assertTrue(normal.equals(expectedNormal, 1e-5f), normal + " vs " + expectedNormal);
    }

    @Test
    void nearestPlaneOrderPutsLargerPlanesFirstAndKeepsSourceOrder() {
        // One plane coordinate per quad. Quads 0 and 2 share plane 0, so the result shows whether
        // the sort keeps equal entries in source order.
        int[] planes = {0, 64, 0, 32};
        // Four vertices per quad, each STRIDE bytes long.
        ByteBuffer buffer = MemoryUtil.memAlloc(planes.length * 4 * NearestPlaneOrder.STRIDE);
        try {
            long address = MemoryUtil.memAddress(buffer);
            for (int quad = 0; quad < planes.length; quad++) {
                for (int vertex = 0; vertex < 4; vertex++) {
                    // Byte offset of this vertex within the buffer; the 4L keeps the product a
                    // long.
                    long at = address + (quad * 4L + vertex) * NearestPlaneOrder.STRIDE;
                    // x on axis 0: the high 10 bits in the first int, the low 10 in the second.
                    MemoryUtil.memPutInt(at, (planes[quad] + vertex) >>> 10);
                    MemoryUtil.memPutInt(at + 4, (planes[quad] + vertex) & 0x3ff);
                    // The third int tags each vertex with its source quad index, which is read
                    // back after sorting.
                    MemoryUtil.memPutInt(at + 8, quad);
                }
            }
            NearestPlaneOrder.sort(address, planes.length, 0);
            int[] order = new int[planes.length];
            // Reads the tag from the first vertex of each quad after the sort.
            for (int quad = 0; quad < planes.length; quad++) order[quad] = MemoryUtil.memGetInt(address + quad * 4L * NearestPlaneOrder.STRIDE + 8);
            // On axis 0 the larger planes come first, 64 then 32, followed by the two plane-0
            // quads in source order 0, 2.
            assertArrayEquals(new int[]{1, 3, 0, 2}, order);
            // Axis 3 reverses the order, so the smallest plane comes first. The two plane-0 quads,
            // now at 0 and 2 in the buffer, keep that order, then come 32 (quad 3) and 64 (quad
            // 1).
            NearestPlaneOrder.sort(address, planes.length, 3);
            for (int quad = 0; quad < planes.length; quad++) order[quad] = MemoryUtil.memGetInt(address + quad * 4L * NearestPlaneOrder.STRIDE + 8);
            assertArrayEquals(new int[]{0, 2, 3, 1}, order, "negated axis");
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    @Test
    void debugLinesAreClippedAtTheNearPlane() {
        Matrix4f identity = new Matrix4f();
        // Endpoints are stored as x, y, z triples. Under the identity pose both z values are
        // negative, and clip returns true and leaves the array as it was.
        float[] inFront = {0, 0, -1, 1, 0, -2};
        assertTrue(DebugLineClip.clip(identity, inFront));
        assertArrayEquals(new float[]{0, 0, -1, 1, 0, -2}, inFront);
        // From (0, 0, 1) to (0, 2, -1) the first end is moved to z = -0.05. That is t = 1.05 / 2
        // of the way along the line, so y becomes 2 × 0.525 = 1.05.
        float[] crossing = {0, 0, 1, 0, 2, -1};
        assertTrue(DebugLineClip.clip(identity, crossing));
        assertEquals(-0.05f, crossing[2], 1e-6f);
        assertEquals(1.05f, crossing[1], 1e-5f);
        assertFalse(DebugLineClip.clip(identity, new float[]{0, 0, 1, 0, 0, 2}), "wholly behind the camera");
        // A +5 translation in z moves z values -1 and -2 to 4 and 3, so the pose is applied before
        // the near-plane test.
        assertFalse(DebugLineClip.clip(new Matrix4f().translate(0, 0, 5), new float[]{0, 0, -1, 0, 0, -2}), "moved behind by the pose");
        // These cases pin that an array holding -0f or NaN gives false, while the values 1 to 6
        // give true.
        assertFalse(DebugLineClip.identityExact(new float[]{0, -0f, 0, 0, 0, 0}));
        assertFalse(DebugLineClip.identityExact(new float[]{Float.NaN, 0, 0, 0, 0, 0}));
        assertTrue(DebugLineClip.identityExact(new float[]{1, 2, 3, 4, 5, 6}));
    }

    @Test
    void transformBlockIsWrittenInPlaceOrNotAtAll() {
        // Four spare bytes at the front and position set to 4 show that write starts at the
        // current position rather than at 0.
        ByteBuffer block = ByteBuffer.allocateDirect(TransformWrites.SIZE + 4).order(ByteOrder.nativeOrder());
        block.position(4);
        Matrix4f modelView = new Matrix4f().translate(7, 8, 9);
        // A successful write returns true and advances the position by exactly SIZE.
        assertTrue(TransformWrites.write(block, modelView, TransformWrites.WHITE, new Vector3f(1, 2, 3), TransformWrites.IDENTITY));
        assertEquals(4 + TransformWrites.SIZE, block.position());
        // Offsets are counted in floats after the 4-byte lead. Float 12 holds the translation x,
        // 7, of the column-major matrix, float 22 holds the 3 of the vector, and floats 16 and 24
        // hold 1.
        assertEquals(7f, block.getFloat(4 + 12 * 4));
        assertEquals(1f, block.getFloat(4 + 16 * 4));
        assertEquals(3f, block.getFloat(4 + 22 * 4));
        assertEquals(1f, block.getFloat(4 + 24 * 4));
        ByteBuffer heap = ByteBuffer.allocate(TransformWrites.SIZE).order(ByteOrder.nativeOrder());
        // A heap buffer is refused, with false.
        assertFalse(TransformWrites.write(heap, modelView, new Vector4f(), new Vector3f(), modelView));
        ByteBuffer small = ByteBuffer.allocateDirect(TransformWrites.SIZE - 1).order(ByteOrder.nativeOrder());
        // A buffer one byte short of SIZE is refused, and its position stays 0.
        assertFalse(TransformWrites.write(small, modelView, new Vector4f(), new Vector3f(), modelView));
        assertEquals(0, small.position());
    }

    @Test
    void precipitationColumnAnswersPerHeightBand() {
        Object plains = new Object(), desert = new Object();
        PrecipitationColumn column = new PrecipitationColumn();
        // An empty column answers UNKNOWN.
        assertEquals(PrecipitationColumn.UNKNOWN, column.get(plains, 63, 70));
        // Three samples for plains at sea level 63: a warm one at 70, which is within 63 + 17 =
        // 80, a warm one at 120, and a cold one at 200.
        column.put(plains, 63, 70, 1, false);
        column.put(plains, 63, 120, 2, false);
        column.put(plains, 63, 200, 3, true);
        assertEquals(1, column.get(plains, 63, 80), "up to sea level + 17 shares the low value");
        assertEquals(2, column.get(plains, 63, 100), "warm below the highest warm height");
        assertEquals(3, column.get(plains, 63, 250), "cold above the lowest cold height");
        // 150 lies between the highest warm height, 120, and the lowest cold height, 200, so no
        // band answers.
        assertEquals(PrecipitationColumn.UNKNOWN, column.get(plains, 63, 150));
        assertEquals(PrecipitationColumn.UNKNOWN, column.get(desert, 63, 70), "another biome");
        assertEquals(PrecipitationColumn.UNKNOWN, column.get(plains, 62, 70), "another sea level");
        // The first argument fills the high 32 bits: -1 shifted left by 32 is -4294967296, and 5
        // fills the low bits.
        assertEquals(-4294967296L + 5, PrecipitationColumn.key(-1, 5));
        assertEquals(-1, PrecipitationColumn.quart(1));
        // A height of 1000 yields 23, one below the third argument 24.
        assertEquals(9, PrecipitationColumn.section(20, -16, 24));
        assertEquals(23, PrecipitationColumn.section(1000, -16, 24));
    }

    @Test
    void blockEntityDistanceKeepsTheDefaultCheck() {
        // plain overrides nothing, while own overrides method_33892, and inheritsDefault tells the
        // two apart.
        class_827<class_2586, Object> plain = new class_827<>() {
        };
        class_827<class_2586, Object> own = new class_827<>() {
            @Override
            public boolean method_33892(class_2586 blockEntity, class_243 camera) {
                return true;
            }
        };
        assertTrue(BlockEntityDistance.inheritsDefault(plain));
        assertFalse(BlockEntityDistance.inheritsDefault(own));
        class_2586 chest = new class_2586(new class_2338(10, 64, 10));
        // Only z is far from the block. A z of 74.4 is 63.9 past 10.5 and passes, while 74.5 is
        // exactly 64 and fails, so the bound is strict.
        assertTrue(BlockEntityDistance.shouldRender(plain, chest, new class_243(10.5, 64.5, 74.4)));
        assertFalse(BlockEntityDistance.shouldRender(plain, chest, new class_243(10.5, 64.5, 74.5)), "64 blocks away is out");
    }
}
