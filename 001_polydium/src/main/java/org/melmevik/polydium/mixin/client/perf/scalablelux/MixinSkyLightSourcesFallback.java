/*
 * Keeps class_2791's sky light sources field filled even when nothing else has built it. The head
 * of the getter method_12018 creates a class_8528 from field_34544, fills it from this chunk with
 * method_51540 and stores it, all under the chunk's monitor. The tail of method_51522 refills
 * whatever instance is present. Both paths fill through the same method_51540 call.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import java.lang.invoke.VarHandle;

import net.minecraft.class_2791;
import net.minecraft.class_5539;
import net.minecraft.class_8528;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Builds a chunk's sky light sources on first access when nothing has built them yet, and refills
 * existing ones after {@code method_51522}.
 */
@Mixin(class_2791.class)
public abstract class MixinSkyLightSourcesFallback {
    @Shadow
    protected class_8528 field_44708;

    @Shadow
    @Final
    protected class_5539 field_34544;

    @Inject(method = "method_12018", at = @At("HEAD"))
    private void polydium$buildSkyLightSources(CallbackInfoReturnable<class_8528> cir) {
        if (field_44708 != null) {
            VarHandle.acquireFence();
            return;
        }
        // Double-checked so concurrent callers build the sources only once.
        synchronized (this) {
            if (field_44708 != null) {
                return;
            }
            class_8528 sources = new class_8528(field_34544);
            sources.method_51540((class_2791) (Object) this);
            // Stored only after method_51540 has filled it and while the lock is held, so a second
            // caller waiting on the lock returns at the inner check.
            VarHandle.releaseFence();
            field_44708 = sources;
        }
    }

    /**
     * Refills the sources held by the chunk, if any, from its current contents.
     */
    @Inject(method = "method_51522", at = @At("TAIL"))
    private void polydium$refillSkyLightSources(CallbackInfo ci) {
        // Read once into a local so the null check and the refill use the same object even if the
        // field is assigned between them.
        class_8528 sources = field_44708;
        if (sources != null) {
            sources.method_51540((class_2791) (Object) this);
        }
    }
}
