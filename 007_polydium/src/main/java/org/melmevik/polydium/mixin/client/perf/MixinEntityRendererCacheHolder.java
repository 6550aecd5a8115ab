/*
 * Adds one mutable renderer cache slot to every EntityType and BlockEntityType, exposed through
 * the EntityRendererCacheHolder getter and setter. The slot starts null and changes only through
 * the setter.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin({ EntityType.class, BlockEntityType.class })
public class MixinEntityRendererCacheHolder implements EntityRendererCacheHolder {
    // Lives on the type object, so one entry is shared by every entity or block entity of that
    // type.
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
