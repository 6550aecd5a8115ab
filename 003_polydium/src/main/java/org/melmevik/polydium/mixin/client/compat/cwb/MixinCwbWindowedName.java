/*
 * On Windows, redirects four CWB translation keys to "polydium."-prefixed keys before
 * Components.translatable uses them. Other keys, and every key on other platforms, pass through
 * unchanged. @Pseudo and require = 0 let the mixin load without error when CWB or the method is
 * absent.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import java.util.Set;

import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "dev.kirant.cwb.util.Components", remap = false)
public abstract class MixinCwbWindowedName {

    private static final Set<String> polydium$RENAMED = Set.of(
            "cwb.fullscreenMode.windowed",
            "cwb.options.fullscreenMode.tooltip.windows",
            "cwb.options.windowedFullscreenType",
            "cwb.options.windowedFullscreenType.tooltip"
    );

    @ModifyVariable(method = "translatable", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private static String polydium$renameWindowed(String key) {
        return Util.getPlatform() == Util.OS.WINDOWS && polydium$RENAMED.contains(key)
                ? "polydium." + key : key;
    }
}
