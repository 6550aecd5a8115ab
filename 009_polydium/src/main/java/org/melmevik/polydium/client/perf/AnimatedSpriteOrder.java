/*
 * Reorders animation states so every state whose interpolation flag is set comes first and all
 * others follow. Each group keeps its original relative order, and the result is immutable.
 */
package org.melmevik.polydium.client.perf;

import com.google.common.collect.ImmutableList;

import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.class_7764;

@UtilityClass
public class AnimatedSpriteOrder {
    /**
     * Makes two passes over the same list and reads each state's flag twice. Every element must
     * implement Interpolated, or the cast throws ClassCastException.
     */
    public ImmutableList<class_7764.class_12298> group(List<class_7764.class_12298> states) {
        ImmutableList.Builder<class_7764.class_12298> grouped = ImmutableList.builderWithExpectedSize(states.size());
        for (class_7764.class_12298 state : states) {
            if (((Interpolated) state).polydium$interpolateFrames()) {
                grouped.add(state);
            }
        }
        for (class_7764.class_12298 state : states) {
            if (!((Interpolated) state).polydium$interpolateFrames()) {
                grouped.add(state);
            }
        }
        return grouped.build();
    }

    public interface Interpolated {
        boolean polydium$interpolateFrames();

        void polydium$interpolateFrames(boolean interpolate);
    }
}
