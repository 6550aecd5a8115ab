/*
 * Sends the projection matrix of a ProjectionMatrixBuffer marked for the level through a ring
 * buffer instead of the vanilla upload path. polydium$useRing sets the mark. After that, each
 * writeBuffer call packs the matrix into a std140 block on the stack, writes it to the next ring
 * slot through UniformRing, and returns that slot's slice, cancelling the original method. The
 * ring is created on the first such write and closed with the buffer. Unmarked buffers keep the
 * vanilla behaviour.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.LevelProjectionRing;
import org.melmevik.polydium.client.perf.UniformRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProjectionMatrixBuffer.class, priority = 1100)
public abstract class MixinLevelProjectionRing implements LevelProjectionRing {
    @Shadow private Projection lastUploadedProjection;
    @Shadow private long projectionMatrixVersion;

    /**
     * Set only through polydium$useRing; while false, writeBuffer runs entirely as vanilla.
     */
    @Unique private boolean polydium$level;
    /**
     * Owned by this buffer: created on the first marked write, then closed and cleared in close.
     */
    @Unique private MappableRingBuffer polydium$ring;

    @Override
    public void polydium$useRing() {
        polydium$level = true;
    }

    @Inject(method = "writeBuffer", at = @At("HEAD"), cancellable = true)
    private void polydium$writeRing(Matrix4f projectionMatrix, CallbackInfoReturnable<GpuBufferSlice> cir) {
        if (!polydium$level) return;

        // Invalidate the vanilla upload cache so it never reuses a stale slice.
        lastUploadedProjection = null;
        projectionMatrixVersion = -1;
        // The ring has 130 slots of PROJECTION_MATRIX_UBO_SIZE bytes each; the supplier gives its
        // label.
        if (polydium$ring == null) polydium$ring = new MappableRingBuffer(() -> "Level Projection UBO", 130, RenderSystem.PROJECTION_MATRIX_UBO_SIZE);

        // MemoryStack releases the temporary std140 bytes when the try block exits, after
        // UniformRing.write has returned.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer contents = Std140Builder.onStack(stack, RenderSystem.PROJECTION_MATRIX_UBO_SIZE)
                .putMat4f(projectionMatrix)
                .get();
            cir.setReturnValue(UniformRing.write(polydium$ring, contents).slice());
        }
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void polydium$closeRing(CallbackInfo ci) {
        // The null check covers buffers that never wrote through the ring, such as unmarked ones.
        // Clearing the field lets a later marked write create a fresh ring.
        if (polydium$ring != null) {
            polydium$ring.close();
            polydium$ring = null;
        }
    }
}
