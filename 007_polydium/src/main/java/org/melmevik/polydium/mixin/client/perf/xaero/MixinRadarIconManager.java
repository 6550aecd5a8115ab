/*
 * Caches radar icons per manager by entity id. The HEAD hook on every get* method returns a stored
 * icon and cancels the original. The RETURN hook stores any result other than the DOT placeholder,
 * and reset empties the cache.
 */
package org.melmevik.polydium.mixin.client.perf.xaero;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.compat.XaeroRadarIconCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.common.icon.XaeroIcon;
import xaero.hud.minimap.radar.icon.RadarIconManager;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.radar.icon.RadarIconManager", remap = false)
public class MixinRadarIconManager {

    /**
     * Entries are removed only by clear on reset; entities that leave are not evicted here.
     */
    @Unique
    private final XaeroRadarIconCache polydium$icons = new XaeroRadarIconCache();

    /**
     * Returns the icon cached for this entity id, if any.
     */
    @Inject(method = "get*", at = @At("HEAD"), cancellable = true, remap = false)
    private void polydium$cachedIcon(CallbackInfoReturnable<XaeroIcon> cir, @Local(argsOnly = true) Entity entity) {
        Object icon = polydium$icons.get(entity.getId());
        // A null lookup means no entry, so the original method runs and the RETURN hook may fill
        // the cache.
        if (icon != null) cir.setReturnValue((XaeroIcon) icon);
    }

    @Inject(method = "get*", at = @At("RETURN"), remap = false)
    private void polydium$storeIcon(CallbackInfoReturnable<XaeroIcon> cir, @Local(argsOnly = true) Entity entity) {
        // This is a reference check. DOT results are not stored, so such entities are resolved
        // again on each call and can later get a real icon.
        if (cir.getReturnValue() != RadarIconManager.DOT) {
            polydium$icons.put(entity.getId(), cir.getReturnValue());
        }
    }

    @Inject(method = "reset", at = @At("HEAD"), remap = false)
    private void polydium$clearIcons(CallbackInfo ci) {
        polydium$icons.clear();
    }

}
