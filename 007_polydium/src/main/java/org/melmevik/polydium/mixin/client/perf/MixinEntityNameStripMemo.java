/*
 * Memoizes the result of removeAction inside Entity.getName on the render thread, keyed by the
 * identity of the custom name component passed in. A call with the same Component instance as last
 * time returns the stored stripped result. Any other instance recomputes and replaces the single
 * entry.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class MixinEntityNameStripMemo {
    @Unique
    private Component polydium$strippedNameSource;
    @Unique
    private Component polydium$strippedName;

    @WrapOperation(method = "getName()Lnet/minecraft/network/chat/Component;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;removeAction(Lnet/minecraft/network/chat/Component;)Lnet/minecraft/network/chat/Component;"))
    private Component polydium$memoStrippedName(Component customName, Operation<Component> original) {
        // Other threads bypass the memo, so the two unsynchronized fields are touched only on the
        // render thread.
        if (!RenderSystem.isOnRenderThread()) {
            return original.call(customName);
        }
        // A null name is never served from the memo. Because the comparison is by reference, an
        // equal but new Component is recomputed.
        if (customName != null && customName == this.polydium$strippedNameSource) {
            return this.polydium$strippedName;
        }
        Component stripped = original.call(customName);
        this.polydium$strippedName = stripped;
        this.polydium$strippedNameSource = customName;
        return stripped;
    }
}
