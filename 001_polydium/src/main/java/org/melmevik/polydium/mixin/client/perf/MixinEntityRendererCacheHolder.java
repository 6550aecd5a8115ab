/*
 * Adds one renderer cache slot to each entity, entity type and block entity, read and written
 * through plain accessors with no checks or synchronization.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2586;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * The renderer cache slot, stored on entities, entity types and block entities.
 */
@Mixin({class_1297.class, class_1299.class, class_2586.class})
public class MixinEntityRendererCacheHolder implements EntityRendererCacheHolder {
    // Starts null, and null is also what the reload hook writes back into every entity type's
    // slot.
    @Unique
    private Entry polydium$rendererCache;

    @Override
    public Entry polydium$getRendererCache() {
        return this.polydium$rendererCache;
    }

    @Override
    public void polydium$setRendererCache(Entry entry) {
        this.polydium$rendererCache = entry;
    }
}
