/* Stand-in for the back-port's ColorTargetState (a renderer type: plain). */
package org.melmevik.polydium.vulkan.compat;

public class ColorTargetState {

    public ColorTargetState() {
    }

    public ColorTargetState(com.mojang.blaze3d.pipeline.BlendFunction blend) {
    }
}
