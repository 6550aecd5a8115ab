/* Stand-in for Minecraft's renderpearl ColorTargetState (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(java.util.Optional<BlendFunction> blendFunction, com.mojang.renderpearl.api.GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(java.util.Optional.empty(), com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blendFunction) {
        this(java.util.Optional.of(blendFunction), DEFAULT.format(), 15);
    }
}
