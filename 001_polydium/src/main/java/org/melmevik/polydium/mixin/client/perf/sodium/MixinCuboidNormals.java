/*
 * Redirects every MatrixHelper.transformNormal call in prepareNormalsIfChanged. Two static fields
 * remember the last direction actually transformed and its packed result. When the next direction
 * is that one's opposite (method_10153), the stored value is negated with NormI8.flipPacked and
 * the memory is cleared. Otherwise the normal is transformed and remembered. The memory is static,
 * so it is shared by all calls.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.minecraft.class_2350;

import org.joml.Matrix3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Sodium's immediate {@code EntityRenderer.prepareNormalsIfChanged} transforms a normal for every
 * cuboid face. When a direction follows its opposite, the previously transformed packed normal is
 * flipped instead of transforming again.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer", remap = false)
public abstract class MixinCuboidNormals {
    /**
     * Direction of the last normal actually transformed, or null before the first call and after a
     * flip.
     */
    @Unique
    private static class_2350 polydium$lastDirection;

    /**
     * Packed normal from that transform, meaningful only while polydium$lastDirection is non-null.
     */
    @Unique
    private static int polydium$lastNormal;

    @Redirect(
            method = "prepareNormalsIfChanged",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/math/MatrixHelper;transformNormal(Lorg/joml/Matrix3f;ZLnet/minecraft/class_2350;)I"),
            require = 0,
            expect = 0
    )
    private static int polydium$flipOppositeNormal(Matrix3f matrix, boolean skipNormalization, class_2350 direction) {
        if (polydium$lastDirection == direction.method_10153()) {
            // Clearing the memory stops a flipped result from being flipped again; for direction
            // d, its opposite, then d again, d is transformed, the opposite is flipped, and d is
            // transformed anew.
            polydium$lastDirection = null;
            return NormI8.flipPacked(polydium$lastNormal);
        }
        int normal = MatrixHelper.transformNormal(matrix, skipNormalization, direction);
        polydium$lastDirection = direction;
        polydium$lastNormal = normal;
        return normal;
    }
}
