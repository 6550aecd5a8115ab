/*
 * Wraps class_4225's method_19664 and method_19661, which share per-instance state.
 * polydium$deviceKept carries the skip decision from method_19664 to the next method_19661. The
 * polydium$opened fields record the arguments and device list from the last original method_19661
 * that completed. A kept device can be reused only by the very next method_19661, which clears the
 * flag whatever the outcome.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Objects;

import net.minecraft.class_4225;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.melmevik.polydium.client.perf.AudioDeviceReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Underlies {@link MixinAudioDeviceReuse}: during a reload the close is skipped, and the
 * following open just makes the kept context current again when the preferred device,
 * the available devices and the HRTF setting are unchanged and no errors are reported.
 * Otherwise the kept device is closed and opened normally.
 */
@Mixin(class_4225.class)
public abstract class MixinAudioDeviceReuseLibrary {
    @Shadow private long field_18898; // audioDevice
    @Shadow private long field_18899; // audioContext
    @Shadow public abstract boolean method_38724();

    /**
     * Set by the method_19664 wrapper when it skipped the original; read and cleared by the next
     * method_19661.
     */
    @Unique private boolean polydium$deviceKept;
    /**
     * True only after an original method_19661 call has returned normally. It is required before
     * any skip, so a device that was never opened is never kept.
     */
    @Unique private boolean polydium$opened;
    /**
     * Part of the configuration of the last completed open, compared against the next call.
     * polydium$openedDevices holds the result of class_4225.method_38500() at that time.
     */
    @Unique private String polydium$openedPreferredDevice;
    @Unique private String polydium$openedDevices;
    @Unique private boolean polydium$openedHrtf;

    @WrapMethod(method = "method_19664")
    private void polydium$keepDevice(Operation<Void> original) {
        // The original is skipped only when a reload is in progress, an open has completed, and
        // method_38724 returns false; in every other case it runs as usual.
        polydium$deviceKept = AudioDeviceReuse.reloading && polydium$opened && !method_38724();
        if (!polydium$deviceKept) original.call();
    }

    @WrapMethod(method = "method_19661")
    private void polydium$reuseDevice(String preferredDevice, boolean useHrtf, Operation<Void> original) {
        // Read first so the comparison and the value stored after a real open use the same
        // snapshot.
        String currentDevices = class_4225.method_38500();
        if (polydium$deviceKept) {
            polydium$deviceKept = false;
            // Objects.equals copes with a null preferred device or device list on either side.
            // Example: the same device name, the same list, and HRTF false both times gives true.
            boolean sameConfig = Objects.equals(preferredDevice, polydium$openedPreferredDevice)
                    && Objects.equals(currentDevices, polydium$openedDevices)
                    && useHrtf == polydium$openedHrtf;
            // Short-circuit order matters. The context is made current only when the configuration
            // matches and method_38724 is false, and the two error queries follow that call. A
            // failure at any step falls through to a full close and reopen.
            if (sameConfig && !method_38724()
                    && ALC10.alcMakeContextCurrent(field_18899)
                    && ALC10.alcGetError(field_18898) == ALC10.ALC_NO_ERROR
                    && AL10.alGetError() == AL10.AL_NO_ERROR) {
                return;
            }
            // Cleared before the explicit method_19664 call, so its wrapper computes
            // polydium$deviceKept as false and runs the original.
            polydium$opened = false;
            // With opened cleared, this really closes the kept device before reopening.
            ((class_4225) (Object) this).method_19664();
        }
        // Stays false while the original runs, so an exception leaves the instance marked as not
        // opened and no later skip is allowed.
        polydium$opened = false;
        original.call(preferredDevice, useHrtf);
        // The configuration is recorded only after the original call has returned.
        polydium$opened = true;
        polydium$openedPreferredDevice = preferredDevice;
        polydium$openedDevices = currentDevices;
        polydium$openedHrtf = useHrtf;
    }
}
