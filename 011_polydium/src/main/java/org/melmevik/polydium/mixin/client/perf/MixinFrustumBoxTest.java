/*
 * Wraps the box-test call inside method_23093 and answers it with JOML's
 * FrustumIntersection.testAab on field_40823, so the wrapped method_23089 is never called. Box
 * corners are first shifted by the stored offsets field_20995, field_20996 and field_20997.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_4604;

import org.joml.FrustumIntersection;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the box test with a plain axis-aligned box test against the
 * frustum, relative to the camera position.
 */
@Mixin(class_4604.class)
public abstract class MixinFrustumBoxTest {
    @Shadow @Final private FrustumIntersection field_40823;

    @Shadow private double field_20995;
    @Shadow private double field_20996;
    @Shadow private double field_20997;

    @WrapOperation(
        method = "method_23093",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4604;method_23089(DDDDDD)I")
    )
    private int polydium$plainBoxTest(class_4604 instance, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, Operation<Integer> operation) {
        // Subtracting in double before the float cast keeps small relative values precise; for
        // example, minX 1000.5 minus 1000.0 gives 0.5f. An intersecting box yields -1, and any
        // other result yields -3.
        return this.field_40823.testAab(
            (float) (minX - this.field_20995), (float) (minY - this.field_20996), (float) (minZ - this.field_20997),
            (float) (maxX - this.field_20995), (float) (maxY - this.field_20996), (float) (maxZ - this.field_20997)
        ) ? -1 : -3;
    }
}
