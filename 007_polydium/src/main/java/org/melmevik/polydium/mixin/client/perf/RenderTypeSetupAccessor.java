/*
 * Exposes the RenderSetup held in RenderType's state field, which can then be passed to the
 * RenderSetup accessors such as RenderSetupOitAccessor.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface RenderTypeSetupAccessor {
    @Accessor("state")
    RenderSetup polydium$state();
}
