/* Stand-in for Minecraft's ColoredRectangleRenderState (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record class_11242(RenderPipeline comp_4055, class_11231 comp_4056, class_8030 comp_4069, class_8030 comp_4274) implements class_11244 {
    @Override
    public void method_70917(class_4588 consumer, float z) {
    }
}
