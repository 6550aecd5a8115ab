/*
 * Wraps two calls inside class_630: the per-cube write in method_22702 and the children's values()
 * lookup in method_22699. Each path is gated by its own SodiumModelParts flag (CUBOIDS or
 * CHILD_ARRAYS) and otherwise leaves the original behaviour in place. require = 0 and expect = 0
 * let either injection match nothing without failing the mixin load.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer;
import net.caffeinemc.mods.sodium.client.render.immediate.model.ModelCuboid;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.melmevik.polydium.client.perf.SodiumModelParts;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Writes plain model cubes straight through Sodium's EntityRenderer.renderCuboid when the
 * buffer accepts a VertexBufferWriter and a Sodium cuboid is available; anything else
 * falls back to the original cube compile.
 */
@Mixin(class_630.class)
public abstract class MixinModelCubeWrites {

    /**
     * Children map read by the child-array path; only its exact runtime class is checked, so a
     * subclass of Object2ObjectArrayMap takes the original loop.
     */
    @Shadow @Final private Map<String, class_630> field_3661;

    @WrapOperation(
            method = "method_22702",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_630$class_628;method_32089(Lnet/minecraft/class_4587$class_4665;Lnet/minecraft/class_4588;III)V"),
            require = 0, expect = 0)
    private void polydium$writeCuboid(class_630.class_628 cube, class_4587.class_4665 pose, class_4588 buffer,
                                      int light, int overlay, int color, Operation<Void> original) {
        // The exact class comparison excludes subclasses of class_630.class_628, so a cube with
        // overridden behaviour still goes through the original call.
        if (SodiumModelParts.CUBOIDS && cube.getClass() == class_630.class_628.class) {
            // A null writer means the buffer cannot take direct writes in EntityVertex.FORMAT, and
            // the cube falls through to the original call.
            VertexBufferWriter writer = VertexBufferWriter.tryOf(buffer, EntityVertex.FORMAT);
            // The cuboid lookup can also yield null, which likewise sends the cube to the original
            // call.
            ModelCuboid cuboid = SodiumModelParts.cuboid(cube);
            if (writer != null && cuboid != null) {
                // The packed colour arrives as ARGB and is reordered to ABGR, e.g. 0xFF112233
                // becomes 0xFF332211.
                EntityRenderer.renderCuboid(pose, writer, cuboid, light, overlay, ColorARGB.toABGR(color));
                // Returning here skips the original call so the cube is not written twice.
                return;
            }
        }
        // Fallback forwards every argument unchanged.
        original.call(cube, pose, buffer, light, overlay, color);
    }

    /**
     * When the children live in an Object2ObjectArrayMap, renders them straight from its
     * backing value array and hands the original loop an empty collection, avoiding the
     * values() iterator.
     */
    @ModifyExpressionValue(
            method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"),
            require = 0, expect = 0)
    private Collection<class_630> polydium$renderChildrenFromArray(
            Collection<class_630> values,
            @Local(argsOnly = true) class_4587 poseStack, @Local(argsOnly = true) class_4588 buffer,
            @Local(argsOnly = true, ordinal = 0) int light, @Local(argsOnly = true, ordinal = 1) int overlay,
            @Local(argsOnly = true, ordinal = 2) int packedColor) {
        if (SodiumModelParts.CHILD_ARRAYS && this.field_3661.getClass() == Object2ObjectArrayMap.class) {
            Object2ObjectArrayMap<?, ?> map = (Object2ObjectArrayMap<?, ?>) this.field_3661;
            // Backing value array; only the first size entries are rendered, so the loop is
            // bounded by size rather than the array length.
            Object[] parts = SodiumModelParts.values(map);
            int size = SodiumModelParts.size(map);
            // Each child gets the same pose stack, buffer, light, overlay and colour the parent
            // received, in array order.
            for (int i = 0; i < size; i++) {
                ((class_630) parts[i]).method_22699(poseStack, buffer, light, overlay, packedColor);
            }
            // The empty collection makes the original for-each loop do nothing, so children
            // already rendered here are not rendered again.
            return Collections.emptyList();
        }
        // Returning the original collection leaves the normal child loop untouched.
        return values;
    }
}
