/* Stand-in for Minecraft's renderpearl BlendFunction (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction();
    public static final BlendFunction OVERLAY = new BlendFunction();
    public static final BlendFunction GLINT = new BlendFunction();
}
