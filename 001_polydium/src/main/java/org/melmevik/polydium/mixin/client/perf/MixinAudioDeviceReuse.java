/*
 * Sets the two static flags in AudioDeviceReuse that MixinAudioDeviceReuseLibrary reads. Every
 * method_4837 call is wrapped so that reloading is true for its whole duration unless
 * deviceChanging is set. The call that method_20185 makes to method_4837 is wrapped to set
 * deviceChanging first. The inner wrap runs before the outer one reads the flag, so that reload
 * sees deviceChanging as true and leaves reloading false.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1140;

import org.melmevik.polydium.client.perf.AudioDeviceReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Marks sound engine reloads so {@link MixinAudioDeviceReuseLibrary} can keep the
 * OpenAL device open across them, except for the reload that {@code method_20185}
 * runs, which is treated as a device change and reopens the device for real.
 */
@Mixin(class_1140.class)
public abstract class MixinAudioDeviceReuse {
    @WrapMethod(method = "method_4837")
    private void polydium$reuseDeviceDuringReload(Operation<Void> original) {
        // Example: with AVAILABLE true and deviceChanging false this gives true, while any call
        // coming through method_20185 gives false.
        AudioDeviceReuse.reloading = AudioDeviceReuse.AVAILABLE && !AudioDeviceReuse.deviceChanging;
        try {
            original.call();
        } finally {
            // Resetting in finally means an exception during the reload never leaves reloading
            // stuck at true for later calls.
            AudioDeviceReuse.reloading = false;
        }
    }

    // The reload issued from method_20185 must not reuse the device.
    @WrapOperation(method = "method_20185", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1140;method_4837()V"))
    private void polydium$reopenOnDeviceChange(class_1140 instance, Operation<Void> original) {
        // This must be set before original.call, because the wrapper around method_4837 reads the
        // flag on entry.
        AudioDeviceReuse.deviceChanging = true;
        try {
            original.call(instance);
        } finally {
            AudioDeviceReuse.deviceChanging = false;
        }
    }
}
