/* Stand-in for Sodium's TextureAtlasAccessor (plain): the accessor interface Sodium mixes into the texture atlas for its size. */
package net.caffeinemc.mods.sodium.mixin.core.render.texture;

public interface TextureAtlasAccessor {
    int sodium$getWidth();

    int sodium$getHeight();
}
