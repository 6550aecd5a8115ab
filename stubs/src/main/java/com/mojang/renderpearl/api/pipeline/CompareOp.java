/* Stand-in for Minecraft's renderpearl CompareOp (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN, GREATER_THAN_OR_EQUAL
}
