/* Stand-in for DataFixerUpper's Codec (plain). */
package com.mojang.serialization;

public interface Codec<A> {
}
