/*
 * Lets TransformWrites serialise a class_11283 straight from its five shadowed fields at the head
 * of method_71104. When write returns true, the original body is cancelled, so the buffer receives
 * the data exactly once; on false the original write runs as usual.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.nio.ByteBuffer;

import net.minecraft.class_11282;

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
 * Lets {@link TransformWrites} write the transform's fields into the buffer directly, cancelling
 * the original write when it did so.
 */
@Mixin(class_11282.class_11283.class)
public abstract class MixinTransformDirectWrite {

    /**
     * Passed to write in the order comp_4159 to comp_4163, which must match that method's
     * parameter order.
     */
    @Shadow @Final private Matrix4fc comp_4159;
    @Shadow @Final private Vector4fc comp_4160;
    @Shadow @Final private Vector3fc comp_4161;
    @Shadow @Final private Matrix4fc comp_4162;
    @Shadow @Final private float comp_4163;

    @Inject(method = "method_71104", at = @At("HEAD"), cancellable = true)
    private void polydium$writeDirect(ByteBuffer buffer, CallbackInfo ci) {
        if (TransformWrites.write(buffer, this.comp_4159, this.comp_4160, this.comp_4161, this.comp_4162, this.comp_4163)) {
            // Cancelling only after a successful write means a false result always leaves the
            // original write to run.
            ci.cancel();
        }
    }
}
