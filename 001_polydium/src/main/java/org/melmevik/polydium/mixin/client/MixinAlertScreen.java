/*
 * Rewrites the int argument at index 2 of the class_5489.method_30890 call inside method_25426, so
 * the limit depends on the runtime type of the screen instance rather than on the target class.
 */
package org.melmevik.polydium.mixin.client;

import net.minecraft.class_403;

import org.melmevik.polydium.client.VulkanPrompt;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Caps the wrap width of the message text at 320 for {@link VulkanPrompt.Notice}
 * screens; every other alert screen keeps its default width.
 */
@Mixin(class_403.class)
public abstract class MixinAlertScreen {
    @ModifyArg(method = "method_25426", index = 2, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5489;method_30890(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;I)Lnet/minecraft/class_5489;")
    )
    private int polydium$capWidth(int width) {
        // Casting through Object lets instanceof test the real runtime class of this class_403
        // instance instead of the mixin's declared type. Example: a width of 400 becomes 320,
        // while a width of 250 stays 250.
        return (Object) this instanceof VulkanPrompt.Notice ? Math.min(width, VulkanPrompt.Notice.MAX_WIDTH) : width;
    }
}
