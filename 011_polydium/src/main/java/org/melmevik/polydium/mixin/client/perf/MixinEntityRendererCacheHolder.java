/*
 * Adds one EntityRendererCacheHolder.Entry slot to every entity and block entity, with a plain
 * getter and setter over the same field.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.melmevik.polydium.client.perf.EntityRendererCacheHolder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Backs {@link EntityRendererCacheHolder} for entities and block entities. */
@Mixin({Entity.class, BlockEntity.class})
public class MixinEntityRendererCacheHolder implements EntityRendererCacheHolder {

    // Starts null and holds whatever entry the setter last stored. Nothing in this class fills or
    // clears it, so the callers of the setter own its contents.
    @Unique
    private EntityRendererCacheHolder.Entry polydium$rendererCache;

    @Override
    public EntityRendererCacheHolder.Entry polydium$getRendererCache() {
        return this.polydium$rendererCache;
    }

    @Override
    public void polydium$setRendererCache(EntityRendererCacheHolder.Entry entry) {
        this.polydium$rendererCache = entry;
    }
}
