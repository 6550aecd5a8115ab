/*
 * Wraps the resource manager lookup (method_14486 on class_3300) inside SkinLayers'
 * SkinUtil.getTexture. It reads the client texture manager's id-to-texture map through
 * TextureManagerAccessor. An HttpTextureAccessor entry whose file is set and is a regular file
 * makes the wrapper return Optional.empty without calling the manager. Every other id defers to
 * the original call.
 */
package org.melmevik.polydium.mixin.client.perf.skinlayers;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.melmevik.polydium.mixin.client.perf.HttpTextureAccessor;
import org.melmevik.polydium.mixin.client.perf.TextureManagerAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * SkinLayers 3D {@code SkinUtil.getTexture} probes the resource manager for the texture. When the
 * texture manager already holds an HTTP texture for that id whose file exists, the probe is skipped
 * and reported as empty.
 */
@Pseudo
@Mixin(targets = "dev.tr7zw.skinlayers.SkinUtil", remap = false)
public abstract class MixinSkinTextureNoPackProbe {
    /**
     * require = 0 and expect = 0 let the mixin apply with no match, so a getTexture without this
     * call still loads unchanged.
     */
    @WrapOperation(method = "getTexture",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_3300;method_14486(Lnet/minecraft/class_2960;)Ljava/util/Optional;",
                    remap = true),
            require = 0, expect = 0)
    private static Optional<class_3298> polydium$skipPackProbe(class_3300 manager, class_2960 id, Operation<Optional<class_3298>> original) {
        // The instanceof pattern also rejects a missing map entry, since null is never an
        // instance; isFile is false for both absent paths and directories.
        if (((TextureManagerAccessor) class_310.method_1551().method_1531()).polydium$byPath().get(id) instanceof HttpTextureAccessor texture && texture.polydium$file() != null && texture.polydium$file().isFile()) {
            return Optional.empty();
        }
        // Ids with no HTTP texture, or whose file is missing, get the normal resource lookup.
        return original.call(manager, id);
    }
}
