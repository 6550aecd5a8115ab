/* Stand-in for Minecraft's renderpearl ColorTargetState (plain). */
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

import com.mojang.renderpearl.api.GpuFormat;

public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, 15);
    }
}
