/* Stand-in for Minecraft's class_11242 (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_11242 implements class_11244 {
    public void method_70917(class_4588 consumer, float z) {
    }

    public RenderPipeline comp_4055() {
        return null;
    }

    public class_11231 comp_4056() {
        return null;
    }

    public class_8030 comp_4069() {
        return null;
    }

    public class_8030 comp_4274() {
        return null;
    }
}
