/*
 * canonical returns the shared full-cube instance for any shape that equals a full block, so
 * identity checks against that instance succeed.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;

/**
 * Collapses shapes that fill the unit cube but are not the shared full block shape into it.
 */
public final class FullCubeShape {
    private static final class_2350.class_2351[] AXES = class_2350.class_2351.values();

    private FullCubeShape() {
    }

    /** The full block shape when {@code face} fills the unit cube, otherwise {@code face} itself. */
    public static class_265 canonical(class_265 face) {
        if (face == class_259.method_1077() || face.method_1110()) return face;
        for (class_2350.class_2351 axis : AXES) {
            // Bounds within 1e-7 of 0 and 1 on all three axes are necessary but not sufficient,
            // since an L-shaped union can span the whole cube; method_9614 makes the final
            // decision.
            if (face.method_1091(axis) > 1.0E-7 || face.method_1105(axis) < 0.9999999) return face;
        }
        return class_2248.method_9614(face) ? class_259.method_1077() : face;
    }
}
