/* Stand-in for Minecraft's RenderPipelines (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
    public static final RenderPipeline field_56870 = new RenderPipeline();

    public static final RenderPipeline field_57928 = new RenderPipeline();
}
