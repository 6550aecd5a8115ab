/* Stand-in for DataFixerUpper's DSL (plain). */
package com.mojang.datafixers;

public interface DSL {
    /* A named data type reference. */
    interface TypeReference {
        String typeName();
    }
}
