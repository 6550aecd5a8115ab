/*
 * Gives each class_4730 a stored class_1058, set through SpriteHandoff, that method_24145 uses
 * instead of its own method_24148 result. Callers cast the instance to SpriteHandoff and hand the
 * value in before method_24145 runs, and the value stays until it is replaced.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1058;
import net.minecraft.class_4730;

import org.melmevik.polydium.client.perf.SpriteHandoff;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_4730.class)
public abstract class MixinMaterialSpriteHandoff implements SpriteHandoff {

    /**
     * This is never cleared here, so it applies to every later method_24145 call on this instance.
     * Handing in null restores the method_24148 lookup.
     */
    @Unique
    private class_1058 polydium$handed;

    @Override
    public void polydium$handSprite(class_1058 sprite) {
        this.polydium$handed = sprite;
    }

    // Prefers a sprite handed in beforehand over the usual lookup.
    @WrapOperation(
        method = "method_24145(Lnet/minecraft/class_4597;Ljava/util/function/Function;)Lnet/minecraft/class_4588;",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4730;method_24148()Lnet/minecraft/class_1058;"
        )
    )
    private class_1058 polydium$handedSprite(class_4730 material, Operation<class_1058> original) {
        class_1058 handed = this.polydium$handed;
        return handed != null ? handed : original.call(material);
    }
}
