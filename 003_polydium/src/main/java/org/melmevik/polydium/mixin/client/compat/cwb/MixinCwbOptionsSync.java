/*
 * After Options is constructed, hands the options file and the loaded fullscreen flag to
 * CwbFullscreenSync.applyOptions. Around save, it puts CWB's pending fullscreen and exclusive
 * values into the fullscreen and exclusiveFullscreen options so they are written to disk. The
 * original values are restored in finally, even when save throws. Raw field access through
 * OptionInstanceValueAccessor bypasses the options' setters.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.File;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.melmevik.polydium.compat.CwbFullscreenSync;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class MixinCwbOptionsSync {

    @Shadow
    @Final
    private File optionsFile;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$syncCwbFromOptions(CallbackInfo ci) {
        // At RETURN the constructor has finished, so optionsFile and the fullscreen option already
        // hold their loaded values.
        CwbFullscreenSync.applyOptions(optionsFile.toPath(), ((Options) (Object) this).fullscreen().get());
    }

    @WrapMethod(method = "save")
    private void polydium$saveCwbState(Operation<Void> original) {
        Options options = (Options) (Object) this;
        Boolean exclusive = CwbFullscreenSync.exclusive();
        Object liveFullscreen = polydium$swap(options.fullscreen(), CwbFullscreenSync.pendingFullscreen());
        Object liveExclusive = polydium$swap(options.exclusiveFullscreen(), exclusive);
        try {
            original.call();
        } finally {
            polydium$restore(options.fullscreen(), liveFullscreen);
            polydium$restore(options.exclusiveFullscreen(), liveExclusive);
        }
    }

    /**
     * A null value leaves the option untouched and returns null, which tells polydium$restore to
     * skip it.
     */
    @Unique
    private static Object polydium$swap(OptionInstance<Boolean> option, Boolean value) {
        if (value == null) return null;
        OptionInstanceValueAccessor accessor = (OptionInstanceValueAccessor) (Object) option;
        Object live = accessor.polydium$getValue();
        accessor.polydium$setValue(value);
        return live;
    }

    @Unique
    private static void polydium$restore(OptionInstance<Boolean> option, Object live) {
        if (live != null) ((OptionInstanceValueAccessor) (Object) option).polydium$setValue(live);
    }
}
