/*
 * Connects class_315 to CwbFullscreenSync at two points. After construction it passes the options
 * file path and the option from method_42447 to applyOptions. Around method_1640 it writes
 * CwbFullscreenSync's pending Boolean into that option, runs the original save, puts the live
 * value back, and then appends a line. The exclusive flag is read before the save starts. The
 * append happens only after the original write has finished, so the line ends up after everything
 * the save wrote.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.minecraft.class_315;
import net.minecraft.class_7172;

import org.melmevik.polydium.compat.CwbFullscreenSync;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the loaded options to {@link CwbFullscreenSync}, and on save writes the pending
 * fullscreen value (if any) in place of the live one, then appends the exclusive
 * fullscreen flag to the options file.
 */
@Mixin(class_315.class)
public abstract class MixinCwbOptionsSync {
    /**
     * The options file, used both as the path given to applyOptions and as the target of the
     * append after saving.
     */
    @Shadow @Final private File field_1897;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$syncCwbFromOptions(CallbackInfo ci) {
        // Runs at RETURN, so the constructor has finished before the option from method_42447 is
        // read and handed over.
        CwbFullscreenSync.applyOptions(field_1897.toPath(), ((class_315)(Object)this).method_42447().method_41753());
    }

    @WrapMethod(method = "method_1640")
    private void polydium$saveCwbState(Operation<Void> original) {
        class_315 options = (class_315)(Object)this;
        // A snapshot taken before the save; when it is null, no line is appended.
        Boolean exclusive = CwbFullscreenSync.exclusive();
        // Holds the option's previous raw value, or null when there was no pending value and
        // nothing was changed.
        Object liveFullscreen = polydium$swap(options.method_42447(), CwbFullscreenSync.pendingFullscreen());
        // The finally block puts the live value back even if the original save throws, so the
        // swapped value never outlives this call.
        try {
            original.call();
        } finally {
            polydium$restore(options.method_42447(), liveFullscreen);
        }
        // APPEND without CREATE fails on a missing file; the isFile check skips the write instead
        // of raising an exception.
        if (exclusive != null && field_1897.isFile()) {
            try {
                // Example: with exclusive true, the appended line is exclusiveFullscreen:true
                // followed by the platform line separator. An IOException is swallowed, so the
                // save itself still completes.
                Files.writeString(field_1897.toPath(), "exclusiveFullscreen:" + exclusive + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }
    }

    // Sets the option's value directly and returns the previous one, or null when
    // nothing was swapped.
    @Unique
    private static Object polydium$swap(class_7172<Boolean> option, Boolean value) {
        // A null value means nothing is pending. The option is left untouched, and the null return
        // tells polydium$restore that there is nothing to undo.
        if (value == null) return null;
        OptionInstanceValueAccessor accessor = (OptionInstanceValueAccessor) option;
        Object live = accessor.polydium$getValue();
        // Writes field_37868 directly through the accessor rather than through a class_7172
        // method.
        accessor.polydium$setValue(value);
        return live;
    }

    @Unique
    private static void polydium$restore(class_7172<Boolean> option, Object live) {
        // Undoes only a swap that actually happened; a null from polydium$swap leaves the option
        // as it is.
        if (live != null) ((OptionInstanceValueAccessor) option).polydium$setValue(live);
    }
}
