/*
 * Lets entity cuboids drawn through Sodium write their vertices straight into the target buffer.
 * The stack allocation in renderCuboid is wrapped: if DirectVertexBuffers.reserve can give space
 * for every drawn face, its pointer is returned in place of stack memory and a shared flag is set.
 * The later push then sees the flag and is skipped, because the vertices already sit in the
 * target. Otherwise both calls behave as before.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.caffeinemc.mods.sodium.client.render.immediate.model.ModelCuboid;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Allow Sodium's immediate path to write a complete cuboid directly into Minecraft's vertex allocation.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer", remap = false)
public abstract class MixinDirectVertexCuboid {

	@WrapOperation(
		method = "renderCuboid",
		at = @At(
			value = "INVOKE",
			target = "Lorg/lwjgl/system/MemoryStack;nmalloc(II)J"
		)
	)
	private static long polydium$writeIntoTarget(
		MemoryStack stack,
		int alignment,
		int size,
		Operation<Long> original,
		@Local(argsOnly = true) VertexBufferWriter writer,
		@Local(argsOnly = true) ModelCuboid cuboid,
		@Share("polydium$direct") LocalBooleanRef direct
	) {
		// Counts only the faces the cuboid will draw, so the reservation fits them exactly: three
		// visible faces reserve 3 × 4 = 12 vertices.
		int faces = 0;
		for (int i = 0; i < 6; i++) {
			if (cuboid.shouldDrawFace(i)) faces++;
		}

		if (faces > 0) {
			long pointer = DirectVertexBuffers.reserve(writer, EntityVertex.FORMAT, 36, faces * 4);
			// A zero pointer means no direct space was given, so control falls through to the
			// original stack allocation with its requested size.
			if (pointer != 0L) {
				direct.set(true);
				return pointer;
			}
		}

		return original.call(stack, alignment, size);
	}

	@WrapOperation(
		method = "renderCuboid",
		at = {
			@At(
				value = "INVOKE",
				target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/renderpearl/api/vertex/VertexFormat;)V"
			),
			@At(
				value = "INVOKE",
				target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;sodium$push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/renderpearl/api/vertex/VertexFormat;)V"
			),
		}
	)
	private static void polydium$skipCopy(
		VertexBufferWriter writer,
		MemoryStack stack,
		long source,
		int count,
		VertexFormat format,
		Operation<Void> original,
		@Share("polydium$direct") LocalBooleanRef direct
	) {
		// With the flag set the copy is skipped; both the push and sodium$push call forms are
		// wrapped.
		if (!direct.get()) original.call(writer, stack, source, count, format);
	}
}
