/*
 * Wraps an array of prepared-render-type textures as a random-access List whose hash is computed
 * once and whose per-slot TextureViewAndSampler pairs are built up front. binding lets a binder
 * reuse a pre-built pair while the live slot still refers to the very same name, view and sampler
 * objects. Equality against another TextureList checks the cached hash before comparing elements.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

import net.minecraft.client.renderer.rendertype.PreparedRenderType.Texture;

/**
 * An immutable texture list wrapping the caller's array in place, hashed once, with a
 * {@link com.mojang.renderpearl.util.TextureViewAndSampler} binding pre-built per entry.
 */
public final class TextureList extends AbstractList<Texture> implements RandomAccess {
    private final Texture[] textures;
    private final int hash;
    /**
     * The pre-built binding per entry, or {@code null} where the view or sampler was missing.
     */
    private final TextureViewAndSampler[] bindings;

    public TextureList(final Texture[] textures) {
        // The caller's array is kept rather than copied, so writing into it afterwards would leave
        // hash and bindings describing the old contents.
        this.textures = textures;
        this.hash = Arrays.hashCode(textures);
        this.bindings = new TextureViewAndSampler[textures.length];
        for (int i = 0; i < textures.length; i++) {
            final Texture t = textures[i];
            // A slot missing either part keeps a null binding. binding then returns that null for
            // a matching slot, and the caller builds the pair itself.
            if (t.textureView() != null && t.sampler() != null)
                this.bindings[i] = new TextureViewAndSampler(t.textureView(), t.sampler());
        }
    }

    /**
     * The pre-built binding for the slot whose name, texture view and sampler are the same
     * instances as given; null otherwise so callers build the binding from the live values.
     */
    public TextureViewAndSampler binding(final String name, final GpuTextureView texView, final GpuSampler sampler) {
        final Texture[] textures = this.textures;
        for (int i = 0; i < textures.length; i++) {
            final Texture t = textures[i];
            // Uses identity comparisons, not equals: a name equal in content but a different
            // String instance does not match, and the loop moves on to later slots.
            if (t.name() == name && t.textureView() == texView && t.sampler() == sampler)
                return this.bindings[i];
        }
        return null;
    }

    @Override
    public Texture get(final int index) {
        return this.textures[index];
    }

    @Override
    public int size() {
        return this.textures.length;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (o instanceof TextureList other)
            return other.hash == this.hash && Arrays.equals(this.textures, other.textures);

        // Any other list still compares by content.
        return super.equals(o);
    }

    /**
     * A consumer that applies a combined (texture-view, sampler) binding for a texture slot
     * directly.
     */
    public interface Binder {
        /**
         * @return false to make the caller fall back to the separate-value path.
         */
        boolean polydium$bindTexture(String name, TextureViewAndSampler combined);
    }
}
