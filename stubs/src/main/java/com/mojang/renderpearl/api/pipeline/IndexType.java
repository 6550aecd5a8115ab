/* Stand-in for Minecraft's IndexType (Mojang names; plain). */
package com.mojang.renderpearl.api.pipeline;

public class IndexType {
}
