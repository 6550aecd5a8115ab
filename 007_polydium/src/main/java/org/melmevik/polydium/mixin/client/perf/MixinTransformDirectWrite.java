/*
 * Gives TransformWrites the first chance to serialize a transform's model-view matrix, color
 * modulator, model offset and texture matrix into the target buffer. When it writes, vanilla
 * serialization is skipped entirely.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuData;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;
import org.melmevik.polydium.client.perf.TransformWrites;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Writes the transform straight into the buffer when {@link TransformWrites}
 * accepts it; otherwise it returns false and the original write runs.
 */
@Mixin(DynamicGpuData.Transform.class)
public abstract class MixinTransformDirectWrite {
    /**
     * These four shadowed final fields are only read here, to pass the transform's own values on.
     */
    @Shadow @Final private Matrix4fc modelView;
    @Shadow @Final private Vector4fc colorModulator;
    @Shadow @Final private Vector3fc modelOffset;
    @Shadow @Final private Matrix4fc textureMatrix;

    /**
     * Setting cancellable is required for ci.cancel to take effect.
     */
    @Inject(method = "write", at = @At("HEAD"), cancellable = true)
    private void polydium$writeDirect(ByteBuffer buffer, CallbackInfo ci) {
        // A true result cancels the original write. On false nothing is cancelled, and the vanilla
        // write fills the buffer.
        if (TransformWrites.write(buffer, this.modelView, this.colorModulator, this.modelOffset, this.textureMatrix))
            ci.cancel();
    }
}
