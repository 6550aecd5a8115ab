/*
 * At the head of method_71104, the four shadowed components and the target buffer go to
 * TransformWrites.write in declaration order: matrix, 4-vector, 3-vector, matrix. A true return
 * cancels the original body and a false one lets it run.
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
 * Lets TransformWrites write the transform uniform directly into the buffer; the vanilla write is
 * skipped only when TransformWrites.write reports that it handled the write.
 */
@Mixin(class_11282.class_11283.class)
public abstract class MixinTransformDirectWrite {
    @Shadow @Final private Matrix4fc comp_4159;
    @Shadow @Final private Vector4fc comp_4160;
    @Shadow @Final private Vector3fc comp_4161;
    @Shadow @Final private Matrix4fc comp_4162;

    @Inject(method = "method_71104", at = @At("HEAD"), cancellable = true)
    private void polydium$writeDirect(ByteBuffer buffer, CallbackInfo ci) {
        if (TransformWrites.write(buffer, this.comp_4159, this.comp_4160, this.comp_4161, this.comp_4162)) {
            // After cancelling, none of the original body runs, so the buffer holds only what
            // TransformWrites wrote.
            ci.cancel();
        }
    }
}
