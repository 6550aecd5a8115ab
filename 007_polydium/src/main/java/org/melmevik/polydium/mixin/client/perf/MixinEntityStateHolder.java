/*
 * Gives every Entity storage for a reused EntityRenderState, together with the owner object and
 * pass number it was stored under, plus a separate untyped slot, all through the
 * EntityStateReuse.Holder accessors. The three reuse fields are written together only by
 * polydium$setReusedState, so a reader can compare owner and pass before using the stored state.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.client.perf.EntityStateReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public class MixinEntityStateHolder implements EntityStateReuse.Holder {
    @Unique
    private EntityRenderState polydium$reusedState;

    @Unique
    private Object polydium$reusedStateOwner;

    /**
     * Defaults to 0 before the first set.
     */
    @Unique
    private int polydium$reusedStatePass;

    /**
     * Independent of the reused state; only its own getter and setter touch it.
     */
    @Unique
    private Object polydium$etfState;

    @Override
    public EntityRenderState polydium$reusedState() {
        return this.polydium$reusedState;
    }

    @Override
    public Object polydium$reusedStateOwner() {
        return this.polydium$reusedStateOwner;
    }

    @Override
    public int polydium$reusedStatePass() {
        return this.polydium$reusedStatePass;
    }

    @Override
    public void polydium$setReusedState(EntityRenderState state, Object owner, int pass) {
        this.polydium$reusedState = state;
        this.polydium$reusedStateOwner = owner;
        this.polydium$reusedStatePass = pass;
    }

    @Override
    public Object polydium$etfState() {
        return this.polydium$etfState;
    }

    @Override
    public void polydium$setEtfState(Object state) {
        this.polydium$etfState = state;
    }
}
