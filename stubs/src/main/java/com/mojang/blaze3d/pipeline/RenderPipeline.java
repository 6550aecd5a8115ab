/* Stand-in for Minecraft's RenderPipeline (plain). */
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private Identifier location;

    public Identifier getLocation() {
        return location;
    }
}
