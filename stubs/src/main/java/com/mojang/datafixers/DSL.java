/* Stand-in for Mojang's DSL (plain). */
package com.mojang.datafixers;

public class DSL {

    public static class TypeReference {
    }
}
