/*
 * Mixin invoker that calls the location and sampler methods of RenderSetup's nested TextureBinding
 * type, named by string. It yields a binding's texture identifier and its sampler supplier.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface RenderSetupBindingAccessor {
    @Invoker("location")
    Identifier polydium$location();

    @Invoker("sampler")
    Supplier<GpuSampler> polydium$sampler();
}
