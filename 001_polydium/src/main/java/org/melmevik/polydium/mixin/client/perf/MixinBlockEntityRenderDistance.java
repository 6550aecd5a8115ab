/*
 * Replaces class_827's default method_33892 with a squared-distance test. It squares the offset
 * from the camera position to the centre of the block entity's position and compares that with
 * method_33893() squared, with no square root.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_827.class)
public interface MixinBlockEntityRenderDistance {
    @Shadow int method_33893();

    /**
     * @reason Use distance squared
     */
    @Overwrite
    default boolean method_33892(class_2586 blockEntity, class_243 cameraPos) {
        class_2338 blockPos = blockEntity.method_11016();
        // Cast to doubles prior to multiplying to prevent overflows
        double xd = cameraPos.method_10216() - ((double)blockPos.method_10263() + 0.5D);
        double yd = cameraPos.method_10214() - ((double)blockPos.method_10264() + 0.5D);
        double zd = cameraPos.method_10215() - ((double)blockPos.method_10260() + 0.5D);
        double distance = this.method_33893();
        // The comparison is strictly less-than. Example: distance 64, a block at (0,0,0) and the
        // camera at (64.5,0.5,0.5) give 4096 < 4096, which is false.
        return xd * xd + yd * yd + zd * zd < distance * distance;
    }
}
