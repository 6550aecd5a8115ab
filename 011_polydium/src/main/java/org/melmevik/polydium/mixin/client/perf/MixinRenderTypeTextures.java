/*
 * Caches the texture list that prepareTextures builds for each RenderSetup and returns the cached
 * list again when nothing it was built from has changed. The first call with any binding copies
 * the texture map into parallel name and binding arrays. Later calls compare the cached entries
 * one by one against the current overlay, lightmap, texture views and samplers, and rebuild only
 * on a mismatch. Resolved textures are cached apart from the list and keyed by the texture manager
 * instance and its version, so the per-call check skips the manager lookups until the manager
 * changes.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.SamplerCache;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;

import org.melmevik.polydium.client.perf.TextureList;
import org.melmevik.polydium.client.perf.TextureManagerVersion;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Reuses the prepared texture list while every binding still resolves to
 * the same texture view and sampler. Resolved textures are looked up again
 * whenever the texture manager or its version changes.
 */
@Mixin(RenderSetup.class)
public abstract class MixinRenderTypeTextures {
    @Shadow
    @Final
    Map<String, Object> textures;
    @Shadow
    @Final
    boolean useLightmap;
    @Shadow
    @Final
    boolean useOverlay;

    /**
     * The last list built by the original method, wrapped so it can be handed back as is. It stays
     * null until the first call with bindings.
     */
    @Unique
    private TextureList polydium$prepared;

    /**
     * Filled once by polydium$readBindings; the same index in polydium$names and polydium$bindings
     * refers to one map entry, in map iteration order.
     */
    @Unique
    private String[] polydium$names;
    @Unique
    private RenderSetupBindingAccessor[] polydium$bindings;
    /**
     * Resolved textures indexed like polydium$names, valid only while the owner and version below
     * still match the manager passed in.
     */
    @Unique
    private AbstractTexture[] polydium$textures;
    @Unique
    private TextureManager polydium$texturesOwner;
    @Unique
    private int polydium$texturesVersion;

    @WrapMethod(method = "prepareTextures")
    private List<PreparedRenderType.Texture> polydium$reuseTextures(
        TextureManager textureManager,
        SamplerCache samplerCache,
        GpuTextureView overlayTexture,
        GpuTextureView lightmapTexture,
        Operation<List<PreparedRenderType.Texture>> original
    ) {
        // Nothing to cache without any bindings
        if (textures.isEmpty()
            && !useOverlay
            && !useLightmap) {
            // With no bindings nothing is cached, so every such call delegates straight to the
            // original.
            return original.call(
                textureManager,
                samplerCache,
                overlayTexture,
                lightmapTexture
            );
        }
        if (polydium$names == null) {
            polydium$readBindings();
        }
        TextureList prepared = polydium$prepared;
        if (prepared != null
            && polydium$matches(
            prepared,
            textureManager,
            samplerCache,
            overlayTexture,
            lightmapTexture
        )) {
            // Returning the cached instance means callers share one list object across calls.
            return prepared;
        }
        // A mismatch or a first call copies the original result into a new TextureList, which
        // replaces the cached one.
        prepared = new TextureList(
            original
                .call(
                    textureManager,
                    samplerCache,
                    overlayTexture,
                    lightmapTexture
                )
                .toArray(PreparedRenderType.Texture[]::new)
        );
        polydium$prepared = prepared;
        return prepared;
    }

    @Unique
    private void polydium$readBindings() {
        // Runs once per instance; later calls reuse these arrays and do not read the map again.
        final String[] names = new String[textures.size()];
        final RenderSetupBindingAccessor[] bindings = new RenderSetupBindingAccessor[names.length];
        int index = 0;
        for (final Map.Entry<String, Object> entry : textures.entrySet()) {
            names[index] = entry.getKey();
            bindings[index] = (RenderSetupBindingAccessor) entry.getValue();
            ++index;
        }
        polydium$bindings = bindings;
        polydium$names = names;
    }

    @Unique
    private AbstractTexture[] polydium$resolve(TextureManager textureManager) {
        final TextureManagerVersion version = (TextureManagerVersion) textureManager;
        AbstractTexture[] textures = polydium$textures;
        // A different manager instance or a changed version forces a fresh lookup, even when the
        // array is already filled.
        if (textures != null
            && polydium$texturesOwner == textureManager
            && polydium$texturesVersion == version.polydium$getVersion()) {
            return textures;
        }

        textures = new AbstractTexture[polydium$names.length];
        for (int binding = 0; binding < textures.length; binding++) {
            textures[binding] = textureManager.getTexture(polydium$bindings[binding].polydium$location());
        }
        polydium$textures = textures;
        polydium$texturesOwner = textureManager;
        // The version is read again here rather than saved from before the loop; this is the value
        // the next call compares against.
        polydium$texturesVersion = version.polydium$getVersion();
        return textures;
    }

    @Unique
    private boolean polydium$matches(
        final TextureList prepared,
        final TextureManager textureManager,
        final SamplerCache samplerCache,
        final GpuTextureView overlayTexture,
        final GpuTextureView lightmapTexture) {
        // The expected size is one entry per named binding, plus one for the overlay and one for
        // the lightmap when used. For example, three bindings with the overlay on and the lightmap
        // off must give exactly 4 entries.
        if (prepared.size() != polydium$names.length + (useOverlay ? 1 : 0) + (useLightmap ? 1 : 0)) {
            return false;
        }
        int index = 0;
        // The cached list is checked in a fixed order: overlay as Sampler1 first, then lightmap as
        // Sampler2, then bindings in map order. Any other order in the list fails the check and
        // leads to a rebuild.
        if (useOverlay && !polydium$same(
            prepared.get(index++),
            "Sampler1",
            overlayTexture,
            samplerCache.getClampToEdge(FilterMode.LINEAR))) {
            return false;
        }
        if (useLightmap && !polydium$same(
            prepared.get(index++),
            "Sampler2",
            lightmapTexture,
            samplerCache.getClampToEdge(FilterMode.LINEAR))) {
            return false;
        }

        // Texture lookups happen only after the cheaper overlay and lightmap checks pass.
        final AbstractTexture[] textures = polydium$resolve(textureManager);
        for (int binding = 0; binding < polydium$names.length; binding++) {
            final AbstractTexture texture = textures[binding];
            // When the binding's own sampler source gives a non-null sampler, that sampler is
            // compared. Otherwise the texture's sampler is compared.
            final GpuSampler samplerOverride = polydium$bindings[binding].polydium$sampler().get();
            if (!polydium$same(
                prepared.get(index++),
                polydium$names[binding],
                texture.getTextureView(),
                samplerOverride != null ? samplerOverride : texture.getSampler()
            )) {
                return false;
            }
        }
        return true;
    }

    @Unique
    private static boolean polydium$same(
        final PreparedRenderType.Texture texture,
        final String name,
        final GpuTextureView textureView,
        final GpuSampler sampler) {
        // Views and samplers are compared by identity, so a new but equal view or sampler object
        // still counts as a change.
        return texture.name().equals(name)
            && texture.textureView() == textureView
            && texture.sampler() == sampler;
    }
}
