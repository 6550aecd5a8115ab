/*
 * Defers building a translucent quad's four vertex objects. The constructor leaves the vertices
 * field null, and initVertices stores the source data as one int array instead. Every read of the
 * field inside the quad goes through polydium$unpack, which rebuilds the objects once, caches them
 * in the field and drops the packed array. getVertexPositions is served from the packed ints
 * without unpacking. A null field marks the packed state, so it is checked before the packed
 * array.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.quad.FullTQuad;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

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
 * Keeps a quad's four ChunkVertexEncoder.Vertex objects packed as 32 raw ints until something reads them,
 * and unpacks them on demand on every access path.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.quad.FullTQuad", remap = false)
public abstract class MixinFullTQuadPackedVertices {
    /**
     * Ints per vertex, in the order x, y, z, color, ao, u, v, light; vertex 2 starts at index 16
     * and its light is at 23.
     */
    @Unique
    private static final int STRIDE = 8;
    @Shadow
    @Final
    @Mutable
    private ChunkVertexEncoder.Vertex[] vertices;
    /**
     * Non-null only while the quad is packed: set by initVertices and cleared by polydium$unpack.
     */
    @Unique
    private int[] polydium$packed;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;uninitializedQuad()[Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;"))
    private ChunkVertexEncoder.Vertex[] polydium$deferVertices() {
        // Leaving the field null is what marks the quad as not yet unpacked, and it skips
        // allocating four vertex objects per quad.
        return null;
    }

    @Inject(method = "initVertices", at = @At("HEAD"), cancellable = true)
    private void polydium$packVertices(ChunkVertexEncoder.Vertex[] source, CallbackInfo ci) {
        // Once unpacked, the original initVertices runs instead and writes into the existing
        // objects, its field read going through the redirect below.
        if (vertices != null) return;
        int[] packed = new int[4 * STRIDE];
        for (int i = 0, o = 0; i < 4; i++, o += STRIDE) {
            ChunkVertexEncoder.Vertex v = source[i];
            // Raw bit conversion keeps every float bit pattern, so unpacking returns exactly the
            // values written here.
            packed[o] = Float.floatToRawIntBits(v.x);
            packed[o + 1] = Float.floatToRawIntBits(v.y);
            packed[o + 2] = Float.floatToRawIntBits(v.z);
            packed[o + 3] = v.color;
            packed[o + 4] = Float.floatToRawIntBits(v.ao);
            packed[o + 5] = Float.floatToRawIntBits(v.u);
            packed[o + 6] = Float.floatToRawIntBits(v.v);
            packed[o + 7] = v.light;
        }
        polydium$packed = packed;
        // Cancelling skips the original copy into vertex objects, which do not exist yet.
        ci.cancel();
    }

    @Inject(method = "getVertexPositions", at = @At("HEAD"))
    private void polydium$packedPositions(CallbackInfoReturnable<float[]> cir) {
        int[] packed = polydium$packed;
        RegularTQuadAccessor self = (RegularTQuadAccessor) (FullTQuad) (Object) this;
        // Does nothing once unpacked (packed is null) or when positions were already computed,
        // leaving the original body to handle the call.
        if (packed == null || self.polydium$vertexPositions() != null) return;
        float[] positions = new float[12];
        for (int i = 0, o = 0; i < 4; i++, o += STRIDE) {
            // Positions are stored three floats per vertex, so vertex 3 fills indices 9 to 11.
            positions[i * 3] = Float.intBitsToFloat(packed[o]);
            positions[i * 3 + 1] = Float.intBitsToFloat(packed[o + 1]);
            positions[i * 3 + 2] = Float.intBitsToFloat(packed[o + 2]);
        }
        // Stored before the original body runs, so that body starts with a non-null position
        // array.
        self.polydium$setVertexPositions(positions);
    }

    /**
     * Covers every method that reads the field, so none of them sees null. initVertices is listed
     * because its body only runs when the field is already set.
     */
    @Redirect(method = {"initVertices", "writeToBuffer", "getVertexPositions", "getVeryAccurateNormal", "getVertices", "updateSplitQuadAfterVertexModification"}, at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/quad/FullTQuad;vertices:[Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;", opcode = Opcodes.GETFIELD))
    private ChunkVertexEncoder.Vertex[] polydium$vertices(FullTQuad quad) {
        return polydium$unpack(quad);
    }

    /**
     * Matched separately with a static handler, as Mixin requires for a static target; it unpacks
     * the quad passed to the handler.
     */
    @Redirect(method = "splittingCopy", at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/quad/FullTQuad;vertices:[Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;", opcode = Opcodes.GETFIELD))
    private static ChunkVertexEncoder.Vertex[] polydium$copySourceVertices(FullTQuad quad) {
        return polydium$unpack(quad);
    }

    @Unique
    private static ChunkVertexEncoder.Vertex[] polydium$unpack(FullTQuad quad) {
        // The cast through Object reaches this mixin's shadow and unique fields on the target
        // instance.
        MixinFullTQuadPackedVertices self = (MixinFullTQuadPackedVertices) (Object) quad;
        ChunkVertexEncoder.Vertex[] vertices = self.vertices;
        if (vertices != null) return vertices;
        int[] packed = self.polydium$packed;
        // The loop below overwrites every field of the four vertex objects this returns, using the
        // packed ints.
        vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
        for (int i = 0, o = 0; i < 4; i++, o += STRIDE) {
            ChunkVertexEncoder.Vertex v = vertices[i];
            v.x = Float.intBitsToFloat(packed[o]);
            v.y = Float.intBitsToFloat(packed[o + 1]);
            v.z = Float.intBitsToFloat(packed[o + 2]);
            v.color = packed[o + 3];
            v.ao = Float.intBitsToFloat(packed[o + 4]);
            v.u = Float.intBitsToFloat(packed[o + 5]);
            v.v = Float.intBitsToFloat(packed[o + 6]);
            v.light = packed[o + 7];
        }
        // Caching the array makes later reads return the same objects, so edits made through them
        // persist. Nulling the packed ints also makes the getVertexPositions hook skip.
        self.vertices = vertices;
        self.polydium$packed = null;
        return vertices;
    }
}
