/*
 * Redirects GlobalSettingsUniform.update's buffer write into a ring buffer owned by the uniform
 * object. The write wrapper stores the uniform bytes through UniformRing and remembers the
 * returned buffer. The ModifyArg later in the same update substitutes that buffer when the uniform
 * is bound, and close releases the ring. The two injections rely on running in this order within
 * one update call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.MappableRingBuffer;

import org.melmevik.polydium.client.perf.UniformRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Writes the global settings uniform into a dedicated {@link MappableRingBuffer} through
 * {@link UniformRing} instead of the vanilla buffer write, and binds the written buffer in its place.
 */
@Mixin(GlobalSettingsUniform.class)
public abstract class MixinGlobalSettingsUniformRing {

    /**
     * Created lazily on the first update and closed with the uniform; null before the first write
     * and after close.
     */
    @Unique private MappableRingBuffer polydium$ring;
    /**
     * Hand-off from the write to the bind within one update; cleared on read, so a later bind
     * without a new write gets the vanilla buffer.
     */
    @Unique private GpuBuffer polydium$written;

    @WrapOperation(method = "update",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;"
                    + "writeToBuffer(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Ljava/nio/ByteBuffer;)V"))
    private void polydium$writeRing(
            CommandEncoder encoder, GpuBufferSlice slice, ByteBuffer data, Operation<Void> original) {
        if (this.polydium$ring == null) {
            // Built with the UBO_SIZE element size from GlobalSettingsUniform, so every ring slot
            // fits one full uniform block.
            this.polydium$ring = new MappableRingBuffer(
                    () -> "Global Settings UBO", 130,
                    GlobalSettingsUniform.UBO_SIZE);
        }
        // The original writeToBuffer into the vanilla slice is not called, so only the ring
        // receives this update's data.
        this.polydium$written = UniformRing.write(this.polydium$ring, data);
    }

    @ModifyArg(method = "update",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;"
                    + "setGlobalSettingsUniform(Lcom/mojang/renderpearl/api/buffers/GpuBuffer;)V"))
    private GpuBuffer polydium$bindRing(GpuBuffer buffer) {
        GpuBuffer written = this.polydium$written;
        this.polydium$written = null;
        // With no write since the last bind, the buffer argument passes through unchanged.
        return written != null ? written : buffer;
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void polydium$closeRing(CallbackInfo ci) {
        if (this.polydium$ring != null) {
            // Nulling the field after closing makes a later update build a new ring instead of
            // writing into the closed one.
            this.polydium$ring.close();
            this.polydium$ring = null;
        }
    }
}
