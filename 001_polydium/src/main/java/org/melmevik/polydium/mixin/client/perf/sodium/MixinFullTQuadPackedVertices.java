/*
 * Defers building FullTQuad's Vertex[]. The constructor redirect leaves vertices null, and
 * initVertices stores the four input vertices as 32 ints in polydium$packed. Every read of
 * vertices in the listed methods goes through polydium$unpack, which builds the array once and
 * then drops the packed ints. getVertexPositions fills its position cache straight from the packed
 * ints, so position queries never force an unpack. After unpacking, vertices holds the data and
 * polydium$packed is null; before that, the packed ints are the only copy.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.quad.FullTQuad;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a {@code FullTQuad}'s vertices packed in an {@code int[32]} instead of allocating four
 * {@code Vertex} objects up front.
 *
 * <p>The real {@code Vertex[]} is only built the first time something reads
 * {@code FullTQuad.vertices}; it is then stored and the packed array dropped. Unpacking restores
 * the exact bits that were packed.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/quad/FullTQuad", remap = false)
public abstract class MixinFullTQuadPackedVertices {
	@Shadow
	@Mutable
	@Final
	private Vertex[] vertices;

	/**
	 * Holds 32 ints while the quad is packed; it is null before initVertices has run and after an
	 * unpack.
	 */
	@Unique
	private int[] polydium$packed;

	// 8 ints per vertex: x, y, z, color, ao, u, v, light.
	@Unique
	private static final int STRIDE = 8;

	// Skip the eager Vertex[] allocation; the field stays null until the quad is unpacked.
	@Redirect(
		method = "<init>",
		at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;uninitializedQuad()[Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;")
	)
	private Vertex[] polydium$deferVertices() {
		// Returning null skips the eager allocation, so initVertices must run before any
		// redirected read.
		return null;
	}

	// Store the four source vertices as raw ints instead of copying them into a Vertex[].
	@Inject(method = "initVertices", at = @At("HEAD"), cancellable = true)
	private void polydium$packVertices(Vertex[] vertices, CallbackInfo ci) {
		// Once the quad is unpacked, the original initVertices copies into the existing array; its
		// field read reaches that array through the redirect below.
		if (this.vertices != null) {
			// Already unpacked: run the original path.
			return;
		}

		// Four vertices at STRIDE 8 ints each make 32 ints.
		int[] out = new int[STRIDE * 4];
		for (int i = 0, b = 0; i < 4; i++, b += STRIDE) {
			Vertex v = vertices[i];
			// floatToRawIntBits keeps the exact bit pattern, including -0.0, so intBitsToFloat in
			// polydium$unpack rebuilds the same values.
			out[b] = Float.floatToRawIntBits(v.x);
			out[b + 1] = Float.floatToRawIntBits(v.y);
			out[b + 2] = Float.floatToRawIntBits(v.z);
			out[b + 3] = v.color;
			out[b + 4] = Float.floatToRawIntBits(v.ao);
			out[b + 5] = Float.floatToRawIntBits(v.u);
			out[b + 6] = Float.floatToRawIntBits(v.v);
			out[b + 7] = v.light;
		}

		this.polydium$packed = out;

		// Cancelling skips the original copy into a Vertex[], which does not exist yet.
		ci.cancel();
	}

	// Fill the position cache straight from the packed data so the vertices need not be unpacked.
	@Inject(method = "getVertexPositions", at = @At("HEAD"))
	private void polydium$packedPositions(CallbackInfoReturnable<float[]> cir) {
		// This runs before the original body, so the position cache is already filled when that
		// body checks it.
		int[] p = this.polydium$packed;
		RegularTQuadAccessor self = (RegularTQuadAccessor) this;
		// Nothing is done once the quad has been unpacked or the positions are already cached.
		if (p != null && self.polydium$vertexPositions() == null) {
			// The array holds x, y, z for each vertex; for example, vertex 2 fills positions[6..8]
			// from p[16..18].
			float[] positions = new float[12];
			for (int i = 0, b = 0; i < 4; i++, b += STRIDE) {
				positions[i * 3] = Float.intBitsToFloat(p[b]);
				positions[i * 3 + 1] = Float.intBitsToFloat(p[b + 1]);
				positions[i * 3 + 2] = Float.intBitsToFloat(p[b + 2]);
			}
			self.polydium$setVertexPositions(positions);
		}
	}

	/**
	 * Every GETFIELD of vertices in these methods gets the unpacked array, building it on first
	 * use.
	 */
	@Redirect(
		method = {"initVertices", "writeToBuffer", "getVertexPositions", "getVeryAccurateNormal", "getVertices", "updateSplitQuadAfterVertexModification"},
		at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/quad/FullTQuad;vertices:[Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;", opcode = Opcodes.GETFIELD)
	)
	private Vertex[] polydium$vertices(FullTQuad self) {
		return polydium$unpack(self);
	}

	/**
	 * splittingCopy reads another quad's field, so a static redirect unpacks that source quad
	 * rather than this one.
	 */
	@Redirect(
		method = "splittingCopy",
		at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/quad/FullTQuad;vertices:[Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;", opcode = Opcodes.GETFIELD)
	)
	private static Vertex[] polydium$copySourceVertices(FullTQuad source) {
		return polydium$unpack(source);
	}

	@Unique
	private static Vertex[] polydium$unpack(FullTQuad self) {
		// The cast through Object reaches the mixin's shadowed and unique fields on the target
		// instance.
		MixinFullTQuadPackedVertices accessor = (MixinFullTQuadPackedVertices) (Object) self;
		Vertex[] existing = accessor.vertices;
		// After the first unpack every read returns the stored array without rebuilding it.
		if (existing != null) {
			return existing;
		}

		int[] p = accessor.polydium$packed;
		// uninitializedQuad supplies four fresh Vertex objects, which are filled from the packed
		// ints.
		Vertex[] built = Vertex.uninitializedQuad();
		for (int i = 0, b = 0; i < 4; i++, b += STRIDE) {
			Vertex v = built[i];
			v.x = Float.intBitsToFloat(p[b]);
			v.y = Float.intBitsToFloat(p[b + 1]);
			v.z = Float.intBitsToFloat(p[b + 2]);
			v.color = p[b + 3];
			v.ao = Float.intBitsToFloat(p[b + 4]);
			v.u = Float.intBitsToFloat(p[b + 5]);
			v.v = Float.intBitsToFloat(p[b + 6]);
			v.light = p[b + 7];
		}

		// The array is stored and the packed ints dropped, so later reads take the fast path and
		// getVertexPositions stops reading packed data.
		accessor.vertices = built;
		accessor.polydium$packed = null;
		return built;
	}
}
