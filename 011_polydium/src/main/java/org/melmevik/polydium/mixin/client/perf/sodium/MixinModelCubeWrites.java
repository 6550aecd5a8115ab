package org.melmevik.polydium.mixin.client.perf.sodium;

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
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the cuboid writes and child-part iteration of vanilla's recursive model rendering
 * through Sodium's writer where possible, falling back to the vanilla call otherwise.
 */
@Mixin(class_630.class)
public abstract class MixinModelCubeWrites {

    @WrapOperation(
            method = "method_22702",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_630$class_628;method_32089(Lnet/minecraft/class_4587$class_4665;Lnet/minecraft/class_4588;III)V"
            ),
            require = 0,
            expect = 0
    )
    private void polydium$writeCuboid(
            class_630.class_628 cube,
            class_4587.class_4665 pose,
            class_4588 vertexConsumer,
            int lightmap,
            int overlay,
            int packedColor,
            Operation<Void> original
    ) {
        if (SodiumModelParts.CUBOIDS && ((Object) cube).getClass() == class_630.class_628.class) {
            VertexBufferWriter writer = VertexBufferWriter.tryOf(vertexConsumer);
            ModelCuboid cuboid = SodiumModelParts.cuboid(cube);
            if (writer != null && cuboid != null) {
                EntityRenderer.renderCuboid(pose, writer, cuboid, lightmap, overlay, ColorARGB.toABGR(packedColor));
                return;
            }
        }
        original.call(cube, pose, vertexConsumer, lightmap, overlay, packedColor);
    }

    // Renders the children directly from the array map's backing values and hands vanilla an empty collection.
    @WrapOperation(
            method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"),
            require = 0,
            expect = 0
    )
    private Collection<class_630> polydium$renderChildrenFromArray(
            Map<String, class_630> children,
            Operation<Collection<class_630>> original,
            @Local(argsOnly = true) class_4587 poseStack,
            @Local(argsOnly = true) class_4588 buffer,
            @Local(argsOnly = true, ordinal = 0) int packedLight,
            @Local(argsOnly = true, ordinal = 1) int packedOverlay,
            @Local(argsOnly = true, ordinal = 2) int color
    ) {
        if (SodiumModelParts.CHILD_ARRAYS && children.getClass() == Object2ObjectArrayMap.class) {
            Object2ObjectArrayMap<?, ?> map = (Object2ObjectArrayMap<?, ?>) children;
            Object[] parts = SodiumModelParts.values(map);
            int size = SodiumModelParts.size(map);
            for (int i = 0; i < size; i++) {
                ((class_630) parts[i]).method_22699(poseStack, buffer, packedLight, packedOverlay, color);
            }
            return Collections.emptyList();
        }
        return original.call(children);
    }
}
