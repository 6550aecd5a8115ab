/*
 * Keeps one clone per source class_630 for cloneModelPart in the targeted class on the render
 * thread, so later calls reuse that clone instead of building a new one. The WeakHashMap holds its
 * keys weakly, and each hit copies a fixed set of fields from the source onto the stored clone
 * before returning it.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy/client/render/PunchyArmRenderer", remap = false)
public class MixinPunchyArmorArmCloneCache {
    @Unique
    private static final Map<class_630, class_630> polydium$clones = new WeakHashMap<>();

    @WrapMethod(method = "cloneModelPart", remap = false, require = 0)
    private static class_630 polydium$cachedClone(class_630 source, Operation<class_630> original) {
        // Null sources and callers on other threads always get a fresh clone from the original
        // method, since the WeakHashMap is not synchronized.
        if (source == null || !RenderSystem.isOnRenderThread()) return original.call(source);

        class_630 clone = polydium$clones.get(source);
        if (clone == null) {
            clone = original.call(source);
            // A null clone is not stored, so the next call for the same source runs the original
            // method again.
            if (clone != null) polydium$clones.put(source, clone);
            return clone;
        }

        // Refresh the cached clone's transform and visibility from the source.
        clone.field_3657 = source.field_3657;
        clone.field_3656 = source.field_3656;
        clone.field_3655 = source.field_3655;
        clone.field_3654 = source.field_3654;
        clone.field_3675 = source.field_3675;
        clone.field_3674 = source.field_3674;
        clone.field_37938 = source.field_37938;
        clone.field_37939 = source.field_37939;
        clone.field_37940 = source.field_37940;
        clone.field_3665 = source.field_3665;
        clone.field_38456 = source.field_38456;
        return clone;
    }
}
