/* Stand-in for Minecraft's renderpearl CompareOp (plain). */
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL
}
