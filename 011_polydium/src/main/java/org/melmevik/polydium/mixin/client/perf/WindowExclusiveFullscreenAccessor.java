/*
 * Accessor exposing Window's exclusiveFullscreen field, read by the unfocused-fullscreen throttle
 * wrapper.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Window.class)
public interface WindowExclusiveFullscreenAccessor {
    @Accessor("exclusiveFullscreen")
    boolean polydium$exclusiveFullscreen();
}
