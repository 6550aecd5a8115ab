/*
 * Reads the two long seed fields, seedLo and seedHi, of XoroshiroPositionalRandomFactory through
 * generated getters.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class)
public interface XoroshiroPositionalFactoryAccessor {
    @Accessor("seedLo")
    long polydium$seedLo();

    @Accessor("seedHi")
    long polydium$seedHi();
}
