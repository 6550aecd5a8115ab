/*
 * Stores on each C_42232651 the TickCulling.frame value of its last stamp, and reports the entity
 * as rendered only while that value equals the current frame.
 */
package org.melmevik.polydium.mixin.tick;

import net.minecraft.unmapped.C_42232651;

import org.melmevik.polydium.client.TickCulling;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(C_42232651.class)
public abstract class EntityMixin implements TickCulling.Rendered {
    /**
     * Starting at -1 means a fresh entity counts as rendered only if TickCulling.frame holds -1.
     */
    @Unique private int polydium$renderedFrame = -1;

    @Override
    public boolean polydium$wasRendered() {
        return this.polydium$renderedFrame == TickCulling.frame;
    }

    @Override
    public void polydium$markRendered() {
        this.polydium$renderedFrame = TickCulling.frame;
    }
}
