/*
 * Reads a chunk's stored sky light sources field directly, possibly null, without going through
 * the getter that builds missing sources.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.class_2791;
import net.minecraft.class_8528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2791.class)
public interface ChunkSkyLightSourcesAccessor {
    @Accessor("field_44708")
    class_8528 polydium$getSkyLightSourcesRaw();
}
