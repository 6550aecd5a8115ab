/* Stand-in for DataFixerUpper's Codec (plain). */
package com.mojang.serialization;

public interface Codec<A> {
    /**
     * Gives null here, while DataFixerUpper's xmap returns a codec that maps both ways.
     */
    default <S> Codec<S> xmap(java.util.function.Function<? super A, ? extends S> to, java.util.function.Function<? super S, ? extends A> from) {
        return null;
    }
}
