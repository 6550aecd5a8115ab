/*
 * Draws the block shadow quad under an entity from a per-position cache entry instead of running
 * the wrapped method, emitting four corners through method_23162; off the render thread it defers
 * to the wrapped method unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2791;
import net.minecraft.class_3532;
import net.minecraft.class_4538;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_765;
import net.minecraft.class_898;

import org.melmevik.polydium.client.perf.EntityShadowBlockCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_898.class)
public class MixinEntityShadowBlockCache {
    /**
     * A shadow stub is bound to the target's own method, so this body never runs.
     */
    @Shadow
    private static void method_23162(class_4587.class_4665 pose, class_4588 buffer, int color, float x, float y, float z, float u, float v) {
        throw new AssertionError();
    }

    /**
     * On the render thread the wrapped method is never called, so everything it drew must be
     * reproduced below.
     */
    @WrapMethod(method = "method_23163")
    private static void polydium$cachedBlockShadow(class_4587.class_4665 pose, class_4588 buffer, class_2791 chunk, class_4538 level, class_2338 lightPos, double x, double y, double z, float radius, float strength, Operation<Void> original) {
        if (!RenderSystem.isOnRenderThread()) { // the cache is render-thread only
            original.call(pose, buffer, chunk, level, lightPos, x, y, z, radius, strength);
            return;
        }

        EntityShadowBlockCache.Entry entry = EntityShadowBlockCache.get(level, lightPos, chunk);
        if (entry == null) return; // nothing to shade at this position

        // A negative alpha draws nothing; values above 1 are capped, so the top byte of color
        // comes from at most 255f and the low 24 bits are all set.
        float alpha = strength * 0.5F * class_765.method_23284(level.method_8597(), entry.brightness());
        if (alpha < 0f) return;
        int color = class_3532.method_15375(Math.min(alpha, 1f) * 255f) << 24 | 0xffffff;

        class_238 box = entry.shape().method_1107();
        float minX = (float) (lightPos.method_10263() + box.field_1323 - x);
        float maxX = (float) (lightPos.method_10263() + box.field_1320 - x);
        float minY = (float) (lightPos.method_10264() + box.field_1322 - y);
        float minZ = (float) (lightPos.method_10260() + box.field_1321 - z);
        float maxZ = (float) (lightPos.method_10260() + box.field_1324 - z);

        // Maps offsets to texture space centred at 0.5 over a span of 2 * radius: with radius 1,
        // minX of -1 gives u1 of 1 and minX of 1 gives 0.
        float u1 = -minX / 2f / radius + 0.5f;
        float u2 = -maxX / 2f / radius + 0.5f;
        float v1 = -minZ / 2f / radius + 0.5f;
        float v2 = -maxZ / 2f / radius + 0.5f;

        // All four corners share minY, so the quad is flat, wound minX/minZ, minX/maxZ, maxX/maxZ,
        // maxX/minZ.
        method_23162(pose, buffer, color, minX, minY, minZ, u1, v1);
        method_23162(pose, buffer, color, minX, minY, maxZ, u1, v2);
        method_23162(pose, buffer, color, maxX, minY, maxZ, u2, v2);
        method_23162(pose, buffer, color, maxX, minY, minZ, u2, v1);
    }
}
