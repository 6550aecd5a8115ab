/*
 * Raises the shared reload flag for the length of SoundEngine.reload so the library's cleanup and
 * init hooks can tell a reload from other calls.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.sounds.SoundEngine;

import org.melmevik.polydium.client.perf.AudioDeviceReuse;
import org.spongepowered.asm.mixin.Mixin;

// Marks a sound engine reload so the library may keep its open device.
@Mixin(SoundEngine.class)
public abstract class MixinAudioDeviceReuse {
    @WrapMethod(method = "reload")
    private void polydium$reuseDeviceDuringReload(final Operation<Void> original) {
        // Takes AVAILABLE rather than true, so reuse stays off whenever that constant is false.
        AudioDeviceReuse.reloading = AudioDeviceReuse.AVAILABLE;
        try {
            original.call();
        } finally {
            // In finally, so a reload that throws does not leave the flag raised.
            AudioDeviceReuse.reloading = false;
        }
    }
}
