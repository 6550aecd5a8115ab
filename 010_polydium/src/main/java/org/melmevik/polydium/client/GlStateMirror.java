/*
 * Mirrors matrix mode, the model-view and projection stacks and the viewport in static state,
 * updated by calls that parallel the GL ones, so readMatrix, readViewport and matrix can answer
 * from the copy. Each stack is 64 preallocated matrices plus an index to its top, so push copies
 * into the next slot instead of allocating. A mode other than the two mirrored ones is still
 * remembered, but transforms, push and pop do nothing while it is current. Nothing is
 * synchronised, so all calls are expected from one thread.
 */
package org.melmevik.polydium.client;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;

/**
 * A client-side copy of the {@code glMatrixMode} state, the model-view and
 * projection stacks and the viewport, so reads can be answered without
 * querying GL.
 */
public final class GlStateMirror {
    /**
     * The OpenGL enum values of GL_MODELVIEW, GL_PROJECTION, GL_MODELVIEW_MATRIX and
     * GL_PROJECTION_MATRIX.
     */
    public static final int MODELVIEW = 5888;
    public static final int PROJECTION = 5889;
    public static final int MODELVIEW_MATRIX = 2982;
    public static final int PROJECTION_MATRIX = 2983;
    // Set through the polydium.verifyGlMirror system property.
    public static final boolean VERIFY = Boolean.getBoolean("polydium.verifyGlMirror");

    private static final int DEPTH = 64;
    private static final Matrix4f[][] STACKS = new Matrix4f[2][DEPTH];
    private static final int[] TOP = new int[2];
    private static final Matrix4f SCRATCH = new Matrix4f();
    private static final int[] VIEWPORT = new int[4];

    /**
     * Index into STACKS and TOP for the current mode: 0 model-view, 1 projection, -1 any other
     * mode.
     */
    private static int current;
    private static int mode = MODELVIEW;
    private static boolean viewportKnown;

    static {
        for (Matrix4f[] stack : STACKS) {
            for (int i = 0; i < DEPTH; i++) {
                stack[i] = new Matrix4f();
            }
        }
    }

    private GlStateMirror() {
    }

    public static void matrixMode(int newMode) {
        mode = newMode;
        current = newMode == MODELVIEW ? 0 : newMode == PROJECTION ? 1 : -1;
    }

    public static int matrixMode() {
        return mode;
    }

    private static Matrix4f top() {
        // Null for an unmirrored mode; every caller checks for it and skips the update.
        return current < 0 ? null : STACKS[current][TOP[current]];
    }

    public static void loadIdentity() {
        Matrix4f m = top();
        if (m != null) {
            m.identity();
        }
    }

    public static void push() {
        // A push beyond the 64th slot is dropped and TOP stays where it was.
        if (current < 0 || TOP[current] + 1 >= DEPTH) {
            return;
        }
        STACKS[current][TOP[current] + 1].set(STACKS[current][TOP[current]]);
        TOP[current]++;
    }

    public static void pop() {
        // A pop at the bottom of a stack is ignored, so TOP never goes below 0.
        if (current >= 0 && TOP[current] > 0) {
            TOP[current]--;
        }
    }

    public static void translate(double x, double y, double z) {
        Matrix4f m = top();
        if (m != null) {
            m.translate((float) x, (float) y, (float) z);
        }
    }

    public static void scale(double x, double y, double z) {
        Matrix4f m = top();
        if (m != null) {
            m.scale((float) x, (float) y, (float) z);
        }
    }

    public static void rotate(float degrees, float x, float y, float z) {
        Matrix4f m = top();
        if (m == null) {
            return;
        }
        // joml's rotate expects a unit axis, so the axis is normalised here; a zero axis leaves
        // the matrix unchanged instead of dividing by zero into NaN.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0.0f) {
            return;
        }
        m.rotate((float) Math.toRadians(degrees), x / length, y / length, z / length);
    }

    public static void ortho(double l, double r, double b, double t, double n, double f) {
        Matrix4f m = top();
        if (m != null) {
            m.ortho((float) l, (float) r, (float) b, (float) t, (float) n, (float) f);
        }
    }

    public static void perspective(float fovDegrees, float aspect, float near, float far) {
        Matrix4f m = top();
        if (m != null) {
            m.perspective((float) Math.toRadians(fovDegrees), aspect, near, far);
        }
    }

    public static void multiply(FloatBuffer matrix) {
        Matrix4f m = top();
        if (m != null) {
            // SCRATCH is reused to avoid allocating; joml reads 16 floats in column-major order
            // starting at the buffer's position.
            m.mul(SCRATCH.set(matrix));
        }
    }

    /** Records the viewport so later reads can be served from the copy. */
    public static void viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
        viewportKnown = true;
    }

    public static boolean readMatrix(int parameter, FloatBuffer out) {
        // Any other parameter returns false and writes nothing.
        int stack = parameter == MODELVIEW_MATRIX ? 0 : parameter == PROJECTION_MATRIX ? 1 : -1;
        if (stack < 0) {
            return false;
        }
        // joml writes column-major, the same layout glGetFloatv returns.
        STACKS[stack][TOP[stack]].get(out.position(), out);
        return true;
    }

    public static boolean readViewport(IntBuffer out) {
        if (!viewportKnown) {
            return false;
        }
        // Absolute puts, so out's position is not moved, matching the matrix read; before the
        // first viewport call this returns false and writes nothing.
        int p = out.position();
        for (int i = 0; i < 4; i++) {
            out.put(p + i, VIEWPORT[i]);
        }
        return true;
    }

    /** The top of the model-view stack for MODELVIEW_MATRIX, otherwise of the projection stack. */
    public static Matrix4f matrix(int parameter) {
        int stack = parameter == MODELVIEW_MATRIX ? 0 : 1;
        return STACKS[stack][TOP[stack]];
    }
}
