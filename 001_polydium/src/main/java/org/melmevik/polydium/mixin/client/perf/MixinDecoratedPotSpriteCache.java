/*
 * Wraps the material buffer call method_24145 in both targeted methods of class_8188. A material
 * that implements SpriteHandoff gets its sprite from a per-instance map, where method_24148
 * resolves it on first use, and holds that sprite only while the original call runs. Any other
 * material goes straight to the original call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.function.Function;

import net.minecraft.class_1058;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4730;
import net.minecraft.class_8188;

import org.melmevik.polydium.client.perf.SpriteHandoff;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Resolves each material's sprite once and hands the cached sprite to the
// material for the duration of the buffer call.
@Mixin(class_8188.class)
public abstract class MixinDecoratedPotSpriteCache {

    /**
     * Keyed by material identity; no entry is removed here, so each material keeps its first
     * resolved sprite for the life of this instance.
     */
    @Unique
    private final Reference2ObjectOpenHashMap<class_4730, class_1058> polydium$sprites =
        new Reference2ObjectOpenHashMap<>();

    @WrapOperation(
        method = {
            "method_49344(Lnet/minecraft/class_8172;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;II)V",
            "method_49345"
        },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4730;method_24145(Lnet/minecraft/class_4597;Ljava/util/function/Function;)Lnet/minecraft/class_4588;"))
    private class_4588 polydium$cachedBuffer(
        class_4730 material,
        class_4597 buffers,
        Function factory,
        Operation<class_4588> original) {
        if (!(material instanceof SpriteHandoff handoff)) {
            return original.call(material, buffers, factory);
        }
        class_1058 sprite = this.polydium$sprites.get(material);
        // A null sprite would be stored but still read back as a miss, so it would be resolved
        // again on the next call.
        if (sprite == null) {
            sprite = material.method_24148();
            this.polydium$sprites.put(material, sprite);
        }
        handoff.polydium$handSprite(sprite);
        // The finally block clears the handed sprite even if the original call throws, so no later
        // call outside this wrapper sees it.
        try {
            return original.call(material, buffers, factory);
        } finally {
            handoff.polydium$handSprite(null);
        }
    }
}
