/*
 * Rewrites the key argument at the head of translatable in dev/kirant/cwb/util/Components. Each
 * key found in polydium$RENAMED gets the polydium. prefix when class_156.method_668() equals
 * class_156.class_158.field_1133. @Pseudo together with require = 0 lets loading continue when
 * that class or method is absent.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import java.util.Set;

import net.minecraft.class_156;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * On the operating system checked below, points CWB's windowed-fullscreen translation
 * keys at Polydium's own {@code polydium.}-prefixed keys.
 */
@Pseudo
@Mixin(targets = "dev/kirant/cwb/util/Components", remap = false)
public abstract class MixinCwbWindowedName {
    /**
     * Matching is exact, so any key not listed, including other cwb. keys, passes through
     * unchanged.
     */
    private static final Set<String> polydium$RENAMED = Set.of(
            "cwb.fullscreenMode.windowed",
            "cwb.options.fullscreenMode.tooltip.windows",
            "cwb.options.windowedFullscreenType",
            "cwb.options.windowedFullscreenType.tooltip"
    );

    @ModifyVariable(method = "translatable", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private static String polydium$renameWindowed(String key) {
        // Example: cwb.options.windowedFullscreenType becomes
        // polydium.cwb.options.windowedFullscreenType on the matching platform and is unchanged
        // elsewhere. The platform check runs again on every call.
        return class_156.method_668() == class_156.class_158.field_1133 && polydium$RENAMED.contains(key) ? "polydium." + key : key;
    }
}
