/*
 * Exposes the class_4597.class_4598 held by class_4618, so MixinIrisShadowOutlineDrop can reach
 * and empty its started builders.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import net.minecraft.class_4597;
import net.minecraft.class_4618;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4618.class)
public interface OutlineBufferSourceAccessor {
    @Accessor("field_21059")
    class_4597.class_4598 polydium$bufferSource();
}
