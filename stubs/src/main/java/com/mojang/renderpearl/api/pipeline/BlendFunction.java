/* Stand-in for Minecraft's renderpearl BlendFunction (plain). */
package com.mojang.renderpearl.api.pipeline;

public class BlendFunction {
    public static final BlendFunction GLINT = new BlendFunction();
}
