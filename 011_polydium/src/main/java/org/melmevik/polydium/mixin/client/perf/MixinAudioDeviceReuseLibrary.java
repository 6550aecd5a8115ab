/*
 * Decides during cleanup whether to keep the open OpenAL device. If it keeps it, cleanup skips
 * destroying the context and closing the device. The next init compares its arguments with those
 * stored at the last successful open. If they match, it returns without reopening. Otherwise it
 * first destroys the context and closes the device itself. The order cleanup then init is
 * required: init reads and clears the keep decision made by the preceding cleanup.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.audio.DeviceList;
import com.mojang.blaze3d.audio.Library;

import java.util.Objects;

import org.lwjgl.openal.ALC10;
import org.melmevik.polydium.client.perf.AudioDeviceReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// During a reload, cleanup keeps the OpenAL device and context open, and init
// reuses them when the device selection and HRTF setting are unchanged.
@Mixin(Library.class)
public abstract class MixinAudioDeviceReuseLibrary {
    @Shadow private long context;
    @Shadow private long currentDevice;
    @Shadow public abstract boolean isCurrentDeviceDisconnected();

    /**
     * True only after init has finished once; a failed init leaves it false.
     */
    @Unique private boolean polydium$opened;
    /**
     * Keep decision made by the last cleanup and consumed by the next init.
     */
    @Unique private boolean polydium$deviceKept;
    /**
     * The three fields below hold the init arguments from the last successful open.
     */
    @Unique private String polydium$openedPreferredDevice;
    @Unique private DeviceList polydium$openedDevices;
    @Unique private boolean polydium$openedHrtf;

    @WrapMethod(method = "cleanup")
    private void polydium$keepDevice(final Operation<Void> original) {
        // Keeps the device only when a reload is under way, a device was opened, and it is still
        // connected.
        polydium$deviceKept = AudioDeviceReuse.reloading && polydium$opened && !isCurrentDeviceDisconnected();
        original.call();
    }

    @WrapOperation(method = "cleanup", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/ALC10;alcDestroyContext(J)V"))
    private void polydium$keepContext(final long context, final Operation<Void> original) {
        // Skips destroying the context when the device is kept, so the context stays usable.
        if (!polydium$deviceKept) {
            original.call(context);
        }
    }

    @WrapOperation(method = "cleanup", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/ALC10;alcCloseDevice(J)Z"))
    private boolean polydium$keepOpenDevice(final long device, final Operation<Boolean> original) {
        // Reports success without closing when kept; otherwise the real close runs.
        return polydium$deviceKept || original.call(device);
    }

    @WrapMethod(method = "init")
    private void polydium$reuseDevice(final String preferredDevice, final DeviceList currentDevices, final boolean useHrtf, final Operation<Void> original) {
        if (polydium$deviceKept) {
            // Cleared first so a second init, or one after a non-reload cleanup, opens normally.
            polydium$deviceKept = false;
            if (Objects.equals(preferredDevice, polydium$openedPreferredDevice)
                    && Objects.equals(currentDevices, polydium$openedDevices)
                    && useHrtf == polydium$openedHrtf) {
                // Same arguments: the device and context left open by cleanup are reused and the
                // original init is skipped.
                return;
            }
            // The selection changed: run the teardown cleanup skipped.
            ALC10.alcDestroyContext(context);
            // A zero handle means no device is open, so there is nothing to close.
            if (currentDevice != 0L) {
                ALC10.alcCloseDevice(currentDevice);
            }
        }
        // Cleared before the call, so an exception from init prevents the next cleanup from
        // keeping anything.
        polydium$opened = false;
        original.call(preferredDevice, currentDevices, useHrtf);
        polydium$opened = true;
        polydium$openedPreferredDevice = preferredDevice;
        polydium$openedDevices = currentDevices;
        polydium$openedHrtf = useHrtf;
    }
}
