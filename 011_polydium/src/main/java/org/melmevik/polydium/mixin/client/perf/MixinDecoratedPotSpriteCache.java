package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_11701;
import net.minecraft.class_4730;
import net.minecraft.class_8188;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The decorated pot renderer resolves its material's sprite through
 * {@link class_11701#method_73030(class_4730)} on every render. This keeps a per-renderer map keyed by the
 * material identity and only asks for a sprite the first time a material is seen.
 */
@Mixin(class_8188.class)
public abstract class MixinDecoratedPotSpriteCache {
    @Unique private final Reference2ObjectOpenHashMap<class_4730, class_1058> polydium$sprites = new Reference2ObjectOpenHashMap<>();

    @WrapOperation(
            method = "method_65561(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IILnet/minecraft/class_8526;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_11701;method_73030(Lnet/minecraft/class_4730;)Lnet/minecraft/class_1058;"))
    private class_1058 polydium$cachedSprite(class_11701 materials, class_4730 material, Operation<class_1058> original) {
        class_1058 sprite = this.polydium$sprites.get(material);
        if (sprite == null) {
            sprite = original.call(materials, material);
            this.polydium$sprites.put(material, sprite);
        }
        return sprite;
    }
}
