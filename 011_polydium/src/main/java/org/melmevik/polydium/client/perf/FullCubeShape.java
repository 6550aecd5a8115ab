package org.melmevik.polydium.client.perf;

import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;

/// Replaces shapes that cover the whole block with the shared full cube instance.
@SuppressWarnings("removal")
public final class FullCubeShape {
    private static final class_2350.class_2351[] AXES = class_2350.class_2351.values();

    private FullCubeShape() {
    }

    /// Returns the shared full cube if the shape spans the whole block on every axis and is a
    /// full block, otherwise the shape itself.
    public static class_265 canonical(class_265 shape) {
        if (shape == class_259.method_1077() || shape.method_1110()) return shape;
        for (var axis : AXES) {
            if (shape.method_1091(axis) > 1.0E-7 || shape.method_1105(axis) < 0.9999999) return shape;
        }
        return class_2248.method_9614(shape) ? class_259.method_1077() : shape;
    }
}
