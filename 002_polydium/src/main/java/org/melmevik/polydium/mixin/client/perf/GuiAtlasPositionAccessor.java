/*
 * Generated setter for field_59930 of the nested class class_11228$class_11229, targeted by name
 * string.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the frame a gui atlas entry was last animated on. */
@Mixin(targets = "net/minecraft/class_11228$class_11229")
public interface GuiAtlasPositionAccessor {
    @Accessor("field_59930")
    void polydium$setLastAnimatedOnFrame(int frame);
}
