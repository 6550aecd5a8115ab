/* Stand-in for Minecraft's BlendFunction (26.x names, plain). */
package com.mojang.blaze3d.pipeline;

public class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction();
    public static final BlendFunction OVERLAY = new BlendFunction();

    public static final BlendFunction GLINT = new BlendFunction();

    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction();

    public BlendFunction() {
    }

    /**
     * Both factors are ignored here; Minecraft's BlendFunction stores them.
     */
    public BlendFunction(com.mojang.blaze3d.platform.SourceFactor source, com.mojang.blaze3d.platform.DestFactor dest) {
    }
}
