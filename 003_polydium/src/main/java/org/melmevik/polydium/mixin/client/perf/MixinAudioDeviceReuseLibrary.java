/*
 * Lets the OpenAL device and context survive a sound reload. While AudioDeviceReuse.reloading is
 * set, cleanup is skipped, and the next init reuses the open device if its arguments match the
 * last successful init and OpenAL reports no error. The two wrappers talk only through the
 * polydium$ fields, so an init must follow a skipped cleanup for the kept device to be either
 * reused or released.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.audio.DeviceList;
import com.mojang.blaze3d.audio.Library;

import java.util.Objects;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.melmevik.polydium.client.perf.AudioDeviceReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Library.class)
public abstract class MixinAudioDeviceReuseLibrary {
    @Shadow private long currentDevice;

    @Shadow private long context;

    @Shadow public abstract boolean isCurrentDeviceDisconnected();

    @Unique private boolean polydium$opened;

    @Unique private String polydium$openedPreferredDevice;

    @Unique private DeviceList polydium$openedDevices;

    @Unique private boolean polydium$openedHrtf;

    @Unique private boolean polydium$deviceKept;

    @WrapMethod(method = "cleanup")
    private void polydium$keepDevice(Operation<Void> original) {
        // The device is kept only while a reload is in progress, a previous init completed, and
        // the device is still connected; otherwise the real cleanup runs.
        polydium$deviceKept = AudioDeviceReuse.reloading && polydium$opened && !isCurrentDeviceDisconnected();
        if (!polydium$deviceKept) original.call();
    }

    @WrapMethod(method = "init")
    private void polydium$reuseDevice(String preferredDevice, DeviceList currentDevices, boolean useHrtf, Operation<Void> original) {
        if (polydium$deviceKept) {
            polydium$deviceKept = false;
            // The checks short-circuit in order, so the context is made current only once the
            // arguments match, and the error queries then read state for that context.
            if (Objects.equals(preferredDevice, polydium$openedPreferredDevice)
                    && Objects.equals(currentDevices, polydium$openedDevices)
                    && useHrtf == polydium$openedHrtf
                    && !isCurrentDeviceDisconnected()
                    && ALC10.alcMakeContextCurrent(context)
                    && ALC10.alcGetError(currentDevice) == 0
                    && AL10.alGetError() == 0) return;

            // Clearing polydium$opened first makes this cleanup call, which passes through the
            // wrapper above, run the real teardown instead of keeping the device again.
            polydium$opened = false;
            ((Library) (Object) this).cleanup();
        }
        // The flag is cleared before the real init and set only after it returns, so an init that
        // throws never lets a later cleanup keep the device.
        polydium$opened = false;
        original.call(preferredDevice, currentDevices, useHrtf);
        polydium$opened = true;
        polydium$openedPreferredDevice = preferredDevice;
        polydium$openedDevices = currentDevices;
        polydium$openedHrtf = useHrtf;
    }
}
