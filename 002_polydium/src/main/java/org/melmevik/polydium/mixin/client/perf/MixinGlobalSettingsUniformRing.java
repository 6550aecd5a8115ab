/*
 * Replaces the writeToBuffer call in method_71116 with a write into a ring buffer. It then swaps
 * that buffer into the following setGlobalSettingsUniform call. This depends on the write coming
 * before the bind in the same call, with polydium$written carrying the buffer between the two
 * injections. close releases the ring.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;

import java.nio.ByteBuffer;

import net.minecraft.class_11284;
import net.minecraft.class_11285;

import org.melmevik.polydium.client.perf.UniformRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the global settings uniform upload with a ring-buffered mapped write. */
@Mixin(class_11284.class)
public abstract class MixinGlobalSettingsUniformRing {
    /**
     * Created on the first write, not at construction, and dropped by close.
     */
    @Unique
    private class_11285 polydium$ring;

    /**
     * Set by writeRing and taken by bindRing; when it is null the vanilla buffer is bound.
     */
    @Unique
    private GpuBuffer polydium$written;

    @WrapOperation(
        method = "method_71116",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/CommandEncoder;writeToBuffer("
                + "Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Ljava/nio/ByteBuffer;)V"
        )
    )
    private void polydium$writeRing(CommandEncoder encoder, GpuBufferSlice slice, ByteBuffer data, Operation<Void> original) {
        // The original writeToBuffer is never called, so the slice is not written; the data goes
        // only to the ring.
        if (polydium$ring == null) {
            polydium$ring = new class_11285(
                () -> "Global Settings UBO",
                130,
                class_11284.field_60108
            );
        }

        polydium$written = UniformRing.write(polydium$ring, data);
    }

    @ModifyArg(
        method = "method_71116",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setGlobalSettingsUniform(Lcom/mojang/blaze3d/buffers/GpuBuffer;)V"
        )
    )
    private GpuBuffer polydium$bindRing(GpuBuffer bound) {
        GpuBuffer written = polydium$written;
        // Cleared after use so a later bind with no write in between falls back to the vanilla
        // buffer.
        polydium$written = null;
        return written != null ? written : bound;
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void polydium$closeRing(CallbackInfo ci) {
        if (polydium$ring != null) {
            polydium$ring.close();
            // Nulling lets a later write create a fresh ring.
            polydium$ring = null;
        }
    }
}
