/* Stand-in for Minecraft's CompareOp (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
}
