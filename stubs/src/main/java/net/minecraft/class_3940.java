/* Stand-in for Minecraft's SingleQuadParticle (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_3940 {
    /* The layer a quad particle is drawn in. */
    public record class_11941(boolean translucent, class_2960 texture, RenderPipeline pipeline) {
        public static final class_11941 field_62639 = new class_11941(false, class_1059.field_5275, new RenderPipeline());
    }
}
