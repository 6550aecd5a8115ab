/*
 * Exposes TextureManager's byPath map from Identifier to AbstractTexture. Because the field's own
 * map is returned, edits made through it change which texture is registered for a path.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
    @Accessor("byPath")
    Map<Identifier, AbstractTexture> polydium$byPath();
}
