/* Stand-in for Sodium's GlBufferAccessor (plain): the accessor interface Sodium mixes into GPU buffers for their GL handle. */
package net.caffeinemc.mods.sodium.mixin.core;

public interface GlBufferAccessor {
    int sodium$getHandle();
}
