/*
 * Lets a flagged class_11286 write its projection matrix into a private class_11285 ring. For a
 * flagged instance, method_71123(Matrix4f) is cancelled at HEAD and returns the slice that
 * UniformRing.write gives for a std140 block holding only that matrix; unflagged instances run
 * unchanged. The ring is created lazily on first write and is closed and cleared once close
 * returns. MixinLevelProjectionRingOwner sets the flag.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_11285;
import net.minecraft.class_11286;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.LevelProjectionRing;
import org.melmevik.polydium.client.perf.UniformRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the level renderer's projection its own uniform ring, so it never overwrites a slot still in use.
 */
@Mixin(value = class_11286.class, priority = 1100)
public abstract class MixinLevelProjectionRing implements LevelProjectionRing {

    @Unique
    private boolean polydium$level;

    @Unique
    private class_11285 polydium$ring;

    @Override
    public void polydium$useRing() {
        this.polydium$level = true;
    }

    @Inject(method = "method_71123(Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;", at = @At("HEAD"), cancellable = true)
    private void polydium$writeRing(Matrix4f projectionMatrix, CallbackInfoReturnable<GpuBufferSlice> cir) {
        if (!this.polydium$level) {
            return;
        }
        if (this.polydium$ring == null) {
            // Each entry is sized PROJECTION_MATRIX_UBO_SIZE, matching the block written below.
            this.polydium$ring = new class_11285(() -> "Level Projection UBO", 130, RenderSystem.PROJECTION_MATRIX_UBO_SIZE);
        }
        // The std140 data lives on the MemoryStack and is released when the try ends, so it is
        // valid only during UniformRing.write.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            cir.setReturnValue(UniformRing.write(
                this.polydium$ring,
                Std140Builder.onStack(stack, RenderSystem.PROJECTION_MATRIX_UBO_SIZE).putMat4f(projectionMatrix).get()
            ).slice());
        }
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void polydium$closeRing(CallbackInfo ci) {
        if (this.polydium$ring != null) {
            this.polydium$ring.close();
            // Cleared so a write after close builds a fresh ring rather than using the closed one.
            this.polydium$ring = null;
        }
    }
}
