package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.ParticleVertex;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.perf.ParticleQuadSupport;
import org.melmevik.polydium.mixin.client.perf.ParticleBufferBuilderAccessor;
import org.melmevik.polydium.mixin.client.perf.QuadParticleStorageAccessor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = QuadParticleRenderState.class, priority = 1100)
public abstract class MixinQuadParticleBatchWrite {

    @Shadow @Final private Map<SingleQuadParticle.Layer, ?> particles;

    // One reserve plus a tight write loop replaces the per-vertex BufferBuilder calls. The wrap
    // falls back to the original buildLayer whenever the buffer or storage is unfamiliar.
    @Unique private static final int QUAD_BYTES = 4 * ParticleVertex.STRIDE;
    // Hard bound on the number of particles written in one batch.
    @Unique private static final int MAX_BATCH = 4_194_304;

    @Unique private static long scratch;
    @Unique private static int scratchBytes;

    @WrapMethod(method = "buildLayer")
    private void polydium$buildLayerBatched(SingleQuadParticle.Layer layer, VertexConsumer buffer, Operation<Void> original) {
        if (!polydium$tryBuildBatched(layer, buffer)) original.call(layer, buffer);
    }

    @Unique
    private boolean polydium$tryBuildBatched(SingleQuadParticle.Layer layer, VertexConsumer buffer) {
        // Only the exact built-in consumer and render state; subclasses may override their behaviour.
        if (buffer.getClass() != BufferBuilder.class || getClass() != QuadParticleRenderState.class) return false;

        Object storage = particles.get(layer);
        if (storage == null) return false;

        ParticleBufferBuilderAccessor bb = (ParticleBufferBuilderAccessor) buffer;
        if (bb.polydium$format() != ParticleVertex.FORMAT
                || !ParticleQuadSupport.canBatch(QuadParticleRenderState.class, storage.getClass())) return false;

        VertexBufferWriter writer = VertexBufferWriter.tryOf(buffer);
        if (writer == null) return false;

        QuadParticleStorageAccessor ps = (QuadParticleStorageAccessor) storage;
        int count = ps.polydium$particleCount();
        if (count <= 0 || count > MAX_BATCH) return false;

        float[] f = ps.polydium$floatValues();
        int[] i = ps.polydium$intValues();
        int vertexCount = count * 4;
        int bytes = vertexCount * ParticleVertex.STRIDE;

        // When the builder's vertex size matches, write straight into its buffer and advance the
        // builder state by hand; otherwise write to scratch memory and push it through the writer.
        boolean direct = bb.polydium$vertexSize() == ParticleVertex.STRIDE
                && ParticleQuadSupport.canWriteDirect(BufferBuilder.class);
        long base = direct
                ? bb.polydium$buffer().reserve(bytes)
                : polydium$scratch(bytes);
        long ptr = base;

        for (int p = 0; p < count; p++) {
            int fi = p * 12;
            float x = f[fi], y = f[fi + 1], z = f[fi + 2];
            float[] corner = ParticleQuadSupport.rotatedCorners(f[fi + 3], f[fi + 4], f[fi + 5], f[fi + 6]);
            float size = f[fi + 7];
            // Corners 0 to 3 map to (u1, v1), (u1, v0), (u0, v0), (u0, v1).
            float uMin = f[fi + 8], uMax = f[fi + 9], vMin = f[fi + 10], vMax = f[fi + 11];
            // The stored color is ARGB; the vertex format takes ABGR.
            int color = ColorARGB.toABGR(i[p * 2]);
            int lm = i[p * 2 + 1];
            ParticleVertex.put(ptr, corner[0] * size + x, corner[1] * size + y, corner[2] * size + z, uMax, vMax, color, lm);
            ptr += ParticleVertex.STRIDE;
            ParticleVertex.put(ptr, corner[3] * size + x, corner[4] * size + y, corner[5] * size + z, uMax, vMin, color, lm);
            ptr += ParticleVertex.STRIDE;
            ParticleVertex.put(ptr, corner[6] * size + x, corner[7] * size + y, corner[8] * size + z, uMin, vMin, color, lm);
            ptr += ParticleVertex.STRIDE;
            ParticleVertex.put(ptr, corner[9] * size + x, corner[10] * size + y, corner[11] * size + z, uMin, vMax, color, lm);
            ptr += ParticleVertex.STRIDE;
        }

        if (direct) {
            // The vertex pointer is left at the start of the last written vertex.
            bb.polydium$setVertices(bb.polydium$vertices() + vertexCount);
            bb.polydium$setVertexPointer(base + bytes - ParticleVertex.STRIDE);
            bb.polydium$setElementsToFill(0);
        } else {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                writer.push(stack, base, vertexCount, ParticleVertex.FORMAT);
            }
        }
        return true;
    }

    @WrapOperation(method = "sodium$emitVertices", at = @At(value = "INVOKE",
            target = "Lorg/joml/Vector3f;rotate(Lorg/joml/Quaternionfc;)Lorg/joml/Vector3f;"),
            remap = false, require = 0, expect = 0)
    private Vector3f polydium$reuseRotatedCorner(Vector3f corner, Quaternionfc quat, Operation<Vector3f> original) {
        // For the unit quad corners, reuse the cached rotated corners instead of rotating again.
        if (Float.floatToRawIntBits(corner.z) != 0 || Math.abs(corner.x) != 1 || Math.abs(corner.y) != 1) {
            return original.call(corner, quat);
        }
        float[] c = ParticleQuadSupport.rotatedCorners(quat.x(), quat.y(), quat.z(), quat.w());
        int off = corner.x > 0 ? (corner.y < 0 ? 0 : 3) : (corner.y > 0 ? 6 : 9);
        return corner.set(c[off], c[off + 1], c[off + 2]);
    }

    @Unique
    private static long polydium$scratch(int bytes) {
        if (bytes > scratchBytes) {
            MemoryUtil.nmemFree(scratch);
            int size = Math.max(Integer.highestOneBit(bytes - 1) << 1, 64 * 1024);
            scratch = MemoryUtil.nmemAllocChecked(size);
            scratchBytes = size;
        }
        return scratch;
    }
}
