/*
 * In the skin-layers mod's getTexture, wraps the ResourceManager.getResource call. If the
 * TextureManager already holds a DynamicTexture under the same id with pixels in memory, the call
 * returns Optional.empty() and the resource-pack lookup is skipped; in every other case the
 * original lookup runs.
 */
package org.melmevik.polydium.mixin.client.perf.skinlayers;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.melmevik.polydium.mixin.client.perf.TextureManagerAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

 @Pseudo
 @Mixin(targets = "dev.tr7zw.skinlayers.SkinUtil", remap = false)
 public abstract class MixinSkinTextureNoPackProbe {

    @WrapOperation(
       method = "getTexture",
       at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/server/packs/resources/ResourceManager;getResource(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;",
          remap = true
       ),
       require = 0,
       expect = 0
    )
    private static Optional<Resource> polydium$skipPackProbe(
       ResourceManager manager,
       Identifier id,
       Operation<Optional<Resource>> original
    ) {
      // The registered textures are read through the accessor's byPath map, keyed by the same
      // Identifier.
      TextureManagerAccessor textureManager = (TextureManagerAccessor) (Object) Minecraft.getInstance().getTextureManager();
      // A missing entry or a texture that is not dynamic falls through to the normal lookup.
      if (!(textureManager.polydium$byPath().get(id) instanceof DynamicTexture dynamicTexture)) {
        return original.call(manager, id);
      }

      // A loaded dynamic texture already has its pixels in memory, so skip the resource pack lookup.
      return dynamicTexture.getPixels() != null ? Optional.empty() : original.call(manager, id);
    }
 }
