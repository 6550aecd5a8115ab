/*
 * Two wrappers target both writeQuadVertices overloads and share one boolean per invocation
 * through @Share. The nmalloc wrapper sets the flag when DirectVertexBuffers.reserve returns a
 * nonzero address. The push wrapper then skips the copy only in that case. Because the flag starts
 * false on each call, a failed reservation for one quad does not change how the next quad is
 * handled.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.minecraft.class_293;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Bypasses the {@code MemoryStack} scratch buffer that Sodium's model encoder
 * uses when writing quads.
 *
 * <p>Both {@code writeQuadVertices} overloads in {@code BakedModelEncoder} allocate
 * four vertices per call through {@code stack.nmalloc} and then {@code push} the
 * region into the destination buffer.
 *
 * <p>When {@code DirectVertexBuffers.reserve} returns space in the destination
 * {@code VertexBufferWriter}, that address is handed out instead and the
 * {@code push} copy is skipped. When it returns 0, the original
 * {@code nmalloc}-and-push path runs.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/immediate/model/BakedModelEncoder", remap = false)
public abstract class MixinDirectVertexItemQuad {
	/**
	 * Both overload descriptors are listed so that each one gets its own wrapper and its own
	 * shared flag.
	 */
	@WrapOperation(
		method = {
			"writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;IIIZ)V",
			"writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;FFFF[FZ[II)V"
		},
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryStack;nmalloc(I)J")
	)
	private static long polydium$writeIntoTarget(
		MemoryStack stack,
		int length,
		Operation<Long> original,
		@Local(argsOnly = true) VertexBufferWriter dst,
		@Share("polydium$direct") LocalBooleanRef direct
	) {
		// The call always reserves exactly four vertices with a 36-byte stride, whatever length
		// was requested; length is only forwarded on the fallback path.
		long addr = DirectVertexBuffers.reserve(dst, EntityVertex.FORMAT, 36, 4);
		if (addr != 0L) {
			direct.set(true);
			// The encoder writes its quad at this address, which is already inside dst.
			return addr;
		}
		// On a failed reservation the flag stays false and the stack memory is used as before.
		return original.call(stack, length);
	}

	@WrapOperation(
		method = {
			"writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;IIIZ)V",
			"writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;FFFF[FZ[II)V"
		},
		at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILnet/minecraft/class_293;)V")
	)
	private static void polydium$skipCopy(
		VertexBufferWriter dst,
		MemoryStack stack,
		long ptr,
		int count,
		class_293 format,
		Operation<Void> original,
		@Share("polydium$direct") LocalBooleanRef direct
	) {
		// When the flag is set the quad already sits in dst, so only the copy from the stack is
		// dropped.
		if (!direct.get()) {
			original.call(dst, stack, ptr, count, format);
		}
	}
}
