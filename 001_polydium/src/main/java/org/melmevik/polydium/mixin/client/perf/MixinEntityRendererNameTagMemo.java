package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the entity hand back a previously built name tag instead of the display name freshly built for this render.
 * See {@link NameTagReuse.Memo} for what qualifies.
 */
@Mixin(class_897.class)
public abstract class MixinEntityRendererNameTagMemo {
    /**
     * Every display name fetched for the name tag passes through the entity's memo, which may
     * return an earlier equal tag in its place.
     */
    @ModifyExpressionValue(method = "method_3936(Lnet/minecraft/class_1297;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_5476()Lnet/minecraft/class_2561;"))
    private class_2561 polydium$reuseNameTag(class_2561 nameTag, @Local(argsOnly = true) class_1297 entity) {
        return ((NameTagReuse.Memo) entity).polydium$reuseNameTag(nameTag);
    }
}
