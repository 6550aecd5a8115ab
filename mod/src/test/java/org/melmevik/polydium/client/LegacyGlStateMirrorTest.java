/*
 * Drives the static GlStateMirror through one run of matrix-mode changes, stack pushes and pops,
 * transforms and buffer reads, checking after each step which mirrored matrix moved. The mirror is
 * static, so every assertion depends on the steps before it, and reordering them changes the
 * expected matrices. The last part reads the modelview matrix and the viewport into NIO buffers
 * and checks where the values land and that the buffer positions are kept.
 */
package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** GlStateMirror's bookkeeping: matrix mode, the two stacks and their bounds, and the reads. */
class LegacyGlStateMirrorTest {
    /**
     * A matrix mode other than MODELVIEW or PROJECTION, used to show that the mirror stores an
     * untracked mode but moves no matrix for it.
     */
    private static final int TEXTURE = 5890;

    @Test
    void mirrorsModesStacksAndViewport() {
        assertEquals(GlStateMirror.MODELVIEW, GlStateMirror.matrixMode());

        GlStateMirror.translate(1, 2, 3);
        GlStateMirror.push();
        GlStateMirror.translate(1, 0, 0);
        // The x translation sits in m30, so 1 from the first translate plus 1 after the push gives
        // 2.
        assertEquals(2f, GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX).m30());
        GlStateMirror.pop();
        assertEquals(new Matrix4f().translate(1, 2, 3), GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX));
        // This pop has nothing pushed beneath it, and the current matrix must stay as it is
        // instead of failing.
        GlStateMirror.pop();
        assertEquals(new Matrix4f().translate(1, 2, 3), GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX));

        GlStateMirror.matrixMode(GlStateMirror.PROJECTION);
        GlStateMirror.ortho(0, 2, 0, 2, -1, 1);
        assertEquals(new Matrix4f().ortho(0, 2, 0, 2, -1, 1), GlStateMirror.matrix(GlStateMirror.PROJECTION_MATRIX));
        // Rotating about a zero-length axis must leave the projection untouched.
        GlStateMirror.rotate(90, 0, 0, 0);
        assertEquals(new Matrix4f().ortho(0, 2, 0, 2, -1, 1), GlStateMirror.matrix(GlStateMirror.PROJECTION_MATRIX));
        assertEquals(new Matrix4f().translate(1, 2, 3), GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX));

        // Another mode is remembered, but changes nothing.
        GlStateMirror.matrixMode(TEXTURE);
        GlStateMirror.loadIdentity();
        GlStateMirror.push();
        assertEquals(TEXTURE, GlStateMirror.matrixMode());
        assertEquals(new Matrix4f().translate(1, 2, 3), GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX));
        // The loadIdentity issued under TEXTURE must not reset the projection, which still holds
        // the ortho.
        assertFalse(GlStateMirror.matrix(GlStateMirror.PROJECTION_MATRIX).equals(new Matrix4f()));

        // Pushes past 64 slots are dropped.
        GlStateMirror.matrixMode(GlStateMirror.MODELVIEW);
        for (int i = 0; i < 70; i++) GlStateMirror.push();
        GlStateMirror.loadIdentity();
        assertEquals(new Matrix4f(), GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX));
        // Every pushed slot holds the same translate(1, 2, 3) matrix, so one pop brings it back
        // even after 70 pushes.
        GlStateMirror.pop();
        assertEquals(new Matrix4f().translate(1, 2, 3), GlStateMirror.matrix(GlStateMirror.MODELVIEW_MATRIX));

        // Direct, as the game's buffers are.
        FloatBuffer floats = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer().position(2);
        // readMatrix writes from the buffer's position without moving it; with position 2, the z
        // translation m32 lands at absolute index 2 + 14.
        assertTrue(GlStateMirror.readMatrix(GlStateMirror.MODELVIEW_MATRIX, floats));
        assertEquals(2, floats.position());
        assertEquals(3f, floats.get(2 + 14));
        // A matrix-mode constant is not a matrix query, so readMatrix returns false.
        assertFalse(GlStateMirror.readMatrix(GlStateMirror.MODELVIEW, floats));

        IntBuffer ints = IntBuffer.allocate(6).position(1);
        // Before any viewport call the mirror has no viewport to report.
        assertFalse(GlStateMirror.readViewport(ints));
        GlStateMirror.viewport(0, 0, 854, 480);
        assertTrue(GlStateMirror.readViewport(ints));
        // The four values go in from position 1, leaving slots 0 and 5 at zero.
        assertArrayEquals(new int[]{0, 0, 0, 854, 480, 0}, ints.array());
        assertEquals(1, ints.position());
    }
}
