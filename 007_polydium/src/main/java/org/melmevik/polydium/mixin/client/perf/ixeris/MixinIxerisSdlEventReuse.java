/*
 * Turns pollEvent's per-call SDL_Event malloc and free into a one-slot recycler. The free handler
 * keeps the first event it sees instead of freeing it, and the malloc handler hands that event
 * back on the next poll. The slot belongs to one SdlEventQueue instance and is emptied on each
 * take. Example: poll one mallocs event A and its free keeps A; poll two takes A instead of
 * calling malloc, and its free keeps A again.
 */
package org.melmevik.polydium.mixin.client.perf.ixeris;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.lwjgl.sdl.SDL_Event;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses one off-heap {@link org.lwjgl.sdl.SDL_Event} across
 * {@code SdlEventQueue.pollEvent} calls instead of malloc/free per event.
 * {@code remap = false}: Ixeris classes keep their real names.
 */
@Pseudo
@Mixin(targets = "me.decce.ixeris.core.sdl.SdlEventQueue", remap = false)
public abstract class MixinIxerisSdlEventReuse {
    /**
     * Holds at most one unfreed event between a free and the next malloc; null means the next
     * malloc goes to the real allocator.
     */
    @Unique
    private SDL_Event polydium$spare;

    @WrapOperation(
        method = "pollEvent",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDL_Event;malloc()Lorg/lwjgl/sdl/SDL_Event;"),
        remap = false,
        require = 0
    )
    private SDL_Event polydium$takeSpare(Operation<SDL_Event> original) {
        SDL_Event spare = polydium$spare;
        if (spare != null) {
            // Cleared before returning so the same event cannot be handed out twice while it is in
            // use.
            polydium$spare = null;
            return spare;
        }
        return original.call();
    }

    // Keep the first freed event for the next poll; free any surplus.
    @WrapWithCondition(
        method = "pollEvent",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDL_Event;free()V"),
        remap = false,
        require = 0
    )
    private boolean polydium$keepSpare(SDL_Event event) {
        if (polydium$spare == null) {
            polydium$spare = event;
            // Returning false skips the free call, so the event's memory stays allocated and is
            // now held by the slot.
            return false;
        }
        // The slot is already full, so this event is really freed.
        return true;
    }
}
