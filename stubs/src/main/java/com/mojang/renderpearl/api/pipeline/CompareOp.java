/* Stand-in for Minecraft's renderpearl CompareOp (plain). */
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
}
