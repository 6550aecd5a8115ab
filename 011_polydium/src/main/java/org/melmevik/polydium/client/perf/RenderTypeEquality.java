/*
 * Gives PreparedRenderType value equality and a matching hash, so fastutil hash collections can
 * treat separately built but equivalent render types as one key. STRATEGY routes through same and
 * hash. The hash mixes only pipeline identity, scissor, dynamic transforms and textures, a subset
 * of what same compares, so equal types always hash alike. The OIT pipeline set and name only
 * affect the equality check.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.ScissorState;

import it.unimi.dsi.fastutil.Hash;

import java.util.Objects;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

/**
 * Value equality for {@link PreparedRenderType}: pipeline identity, scissor, dynamic transforms,
 * OIT pipeline set, name and textures.
 */
public final class RenderTypeEquality {
    /** Hash strategy using {@link #same} and {@link #hash}. */
    public static final Hash.Strategy<PreparedRenderType> STRATEGY = new Hash.Strategy<>() {
        @Override
        public int hashCode(PreparedRenderType phase) {
            // Null hashes to 0, and equals accepts any null pair, so the strategy tolerates null
            // keys.
            return phase == null ? 0 : hash(phase);
        }

        @Override
        public boolean equals(PreparedRenderType a, PreparedRenderType b) {
            return a == b || (a != null && b != null && same(a, b));
        }
    };

    private RenderTypeEquality() {
    }

    public static boolean same(PreparedRenderType a, PreparedRenderType b) {
        return a.pipeline() == b.pipeline()
                && sameScissor(a.scissorState(), b.scissorState())
                && Objects.equals(a.dynamicTransforms(), b.dynamicTransforms())
                && Objects.equals(a.oitPipelineSet(), b.oitPipelineSet())
                && Objects.equals(a.name(), b.name())
                && Objects.equals(a.textures(), b.textures());
    }

    public static int hash(PreparedRenderType phase) {
        // The identity hash pairs with the reference comparison of pipelines in same.
        int hash = System.identityHashCode(phase.pipeline());
        hash = 31 * hash + scissorHash(phase.scissorState());
        hash = 31 * hash + Objects.hashCode(phase.dynamicTransforms());
        return 31 * hash + Objects.hashCode(phase.textures());
    }

    public static boolean sameScissor(ScissorState a, ScissorState b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.enabled() != b.enabled()) {
            return false;
        }
        // Two disabled scissors are equal whatever their rectangle, which is why scissorHash
        // returns 0 for every disabled one.
        return !a.enabled()
                || (a.x() == b.x() && a.y() == b.y() && a.width() == b.width() && a.height() == b.height());
    }

    public static int scissorHash(ScissorState scissor) {
        if (scissor == null || !scissor.enabled()) {
            return 0;
        }
        int hash = 31 + scissor.x();
        hash = 31 * hash + scissor.y();
        hash = 31 * hash + scissor.width();
        return 31 * hash + scissor.height();
    }
}
