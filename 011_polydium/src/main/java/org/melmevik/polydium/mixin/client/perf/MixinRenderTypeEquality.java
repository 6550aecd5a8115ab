/*
 * Speeds up the draw lookup in getOrAddDraw of RenderTypeFeatureRenderer's Group by matching
 * PreparedRenderType entries with RenderTypeEquality instead of List.indexOf. Up to eight draws
 * are searched linearly. Once the list grows past eight, the second add call in getOrAddDraw
 * builds a hash index over the list, and later adds extend it. The index stays correct only while
 * every addition goes through that add call and nothing is removed or reordered.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;

import java.util.List;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.melmevik.polydium.client.perf.RenderTypeEquality;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer$Group")
public class MixinRenderTypeEquality {
    @Unique private static final int POLYDIUM_LINEAR_SEARCH_LIMIT = 8;
    /**
     * Null until the list first exceeds eight entries; maps a render type to its first position
     * and returns -1 when it is absent.
     */
    @Unique private Object2IntOpenCustomHashMap<PreparedRenderType> polydium$index;

    @WrapOperation(method = "getOrAddDraw", at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"))
    private int polydium$indexOfPrepared(List<?> draws, Object object, Operation<Integer> original) {
        Object2IntOpenCustomHashMap<PreparedRenderType> index = this.polydium$index;
        if (index != null && object instanceof PreparedRenderType) return index.getInt(object);
        if (object instanceof PreparedRenderType wanted) {
            int size = draws.size();
            for (int i = 0; i < size; i++) {
                Object draw = draws.get(i);
                // Identity is checked first, then RenderTypeEquality; the first match is returned,
                // as indexOf would.
                if (draw == wanted || (draw instanceof PreparedRenderType other && RenderTypeEquality.same(wanted, other))) return i;
            }
            return -1;
        }
        // Objects that are not a PreparedRenderType keep the original indexOf, even once the index
        // exists.
        return original.call(draws, object);
    }

    @WrapOperation(method = "getOrAddDraw", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", ordinal = 1))
    private boolean polydium$indexAdded(List<Object> draws, Object object, Operation<Boolean> original) {
        boolean added = original.call(draws, object);
        Object2IntOpenCustomHashMap<PreparedRenderType> index = this.polydium$index;
        if (index != null) {
            // putIfAbsent keeps the earliest position, so an equal type added again still maps to
            // its first match.
            if (object instanceof PreparedRenderType type) index.putIfAbsent(type, draws.size() - 1);
            return added;
        }
        if (draws.size() <= POLYDIUM_LINEAR_SEARCH_LIMIT) return added;
        // Example: the ninth add gives size 9 > 8, so an index with capacity 18 is built and
        // filled from positions 0 to 8.
        index = new Object2IntOpenCustomHashMap<>(draws.size() * 2, RenderTypeEquality.STRATEGY);
        index.defaultReturnValue(-1);
        int size = draws.size();
        for (int i = 0; i < size; i++) {
            if (draws.get(i) instanceof PreparedRenderType type) index.putIfAbsent(type, i);
        }
        this.polydium$index = index;
        return added;
    }
}
