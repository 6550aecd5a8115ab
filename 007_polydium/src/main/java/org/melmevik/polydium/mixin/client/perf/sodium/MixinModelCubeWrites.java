/*
 * Puts two separate hooks on class_630, and each is active only when its SodiumModelParts flag is
 * set. The cuboid hook sends exact-class cuboids through Sodium's EntityRenderer.renderCuboid, and
 * for any other case it runs the wrapped write. The children hook renders each child straight from
 * the backing array of an Object2ObjectArrayMap. It then returns an empty collection, so the
 * method's own loop over values() does nothing. Both hooks use require = 0 and expect = 0, so if a
 * target is not found, Mixin does not fail and the vanilla code runs.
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

@Mixin(class_630.class)
public abstract class MixinModelCubeWrites {

    /** Writes plain vanilla cuboids through Sodium's cuboid writer; otherwise falls back to the original write. */
    @WrapOperation(
            method = "method_22702",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_630$class_628;method_32089(Lnet/minecraft/class_4587$class_4665;Lnet/minecraft/class_4588;III)V"),
            require = 0, expect = 0
    )
    private void polydium$writeCuboid(
            class_630.class_628 cube,
            class_4587.class_4665 pose,
            class_4588 builder,
            int lightCoords,
            int overlayCoords,
            int color,
            Operation<Void> original
    ) {
        // This is an exact class comparison, not instanceof, so subclasses of class_628 always
        // take the original path.
        if (SodiumModelParts.CUBOIDS && cube.getClass() == class_630.class_628.class) {
            VertexBufferWriter writer = VertexBufferWriter.tryOf(builder);
            ModelCuboid cuboid = SodiumModelParts.cuboid(cube);

            // If either the writer or the cuboid is null, control drops to the original call, so
            // no cuboid is left unwritten.
            if (writer != null && cuboid != null) {
                EntityRenderer.renderCuboid(pose, writer, cuboid, lightCoords, overlayCoords, ColorARGB.toABGR(color));
                // The return skips the original write, so the cuboid is not emitted a second time.
                return;
            }
        }

        original.call(cube, pose, builder, lightCoords, overlayCoords, color);
    }

    @ModifyExpressionValue(
            method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"),
            require = 0, expect = 0
    )
    private Collection<class_630> polydium$renderChildrenFromArray(
            Collection<class_630> values,
            @Local(argsOnly = true) class_4587 poseStack,
            @Local(argsOnly = true) class_4588 buffer,
            @Local(argsOnly = true, ordinal = 0) int lightCoords,
            @Local(argsOnly = true, ordinal = 1) int overlayCoords,
            @Local(argsOnly = true, ordinal = 2) int color
    ) {
        // For any other map type, values comes back unchanged, and the method iterates it as
        // usual.
        if (!SodiumModelParts.CHILD_ARRAYS || field_3661.getClass() != Object2ObjectArrayMap.class) return values;
        @SuppressWarnings("rawtypes")
        Object2ObjectArrayMap<?, ?> map = (Object2ObjectArrayMap) field_3661;
        // Only the first size slots of parts are read, so the loop bound is size, not
        // parts.length.
        Object[] parts = SodiumModelParts.values(map);
        int size = SodiumModelParts.size(map);

        // Each child receives the same pose stack, buffer, light, overlay and color that this call
        // received.
        for (int i = 0; i < size; i++) ((class_630) parts[i]).method_22699(poseStack, buffer, lightCoords, overlayCoords, color);

        // The empty list makes the caller's loop over values() run zero times, so the children
        // rendered above are not rendered again.
        return Collections.emptyList();
    }

    /**
     * The children map of this part; the hook above reads only its runtime class and, through
     * SodiumModelParts, its contents.
     */
    @Shadow @Final private Map<String, class_630> field_3661;
}
