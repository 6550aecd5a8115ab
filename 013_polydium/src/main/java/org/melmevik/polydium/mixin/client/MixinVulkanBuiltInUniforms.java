/*
 * Adds missing built-in uniform names to the list the Vulkan GLSL compiler builds a bind group
 * from, right after that list is flattened.
 */
package org.melmevik.polydium.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vulkan.glsl.GlslCompiler;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Expose built-in uniforms to Vulkan descriptor sets.
 *
 * Every name in {@code GlProgram.BUILT_IN_UNIFORMS} that the flattened uniform
 * list does not already contain is added as a uniform buffer, so the layout
 * keeps a binding for it. Names already present are left alone, so a shader
 * never gets two bindings for the same uniform.
 */
@Mixin(GlslCompiler.class)
public abstract class MixinVulkanBuiltInUniforms {

    /**
     * Alters the value returned by the first flattenUniforms call in addToBindGroup.
     */
    @ModifyExpressionValue(
        method = "addToBindGroup",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/pipeline/BindGroupLayout;flattenUniforms(Ljava/util/List;)Ljava/util/List;",
            ordinal = 0
        )
    )
    private static List<BindGroupLayout.UniformDescription> polydium$allowBuiltInUniforms(List<BindGroupLayout.UniformDescription> uniforms) {
        // The input list is copied only when the first missing name is found, and is returned
        // untouched when nothing is missing.
        List<BindGroupLayout.UniformDescription> result = null;
        for (String name : GlProgram.BUILT_IN_UNIFORMS) {
            // Presence is checked against the original list on every pass, so the cost grows with
            // the number of built-in names times the number of uniforms.
            if (uniforms.stream().anyMatch(u -> u.name().equals(name))) continue;
            if (result == null) result = new ArrayList<>(uniforms);
            // Added entries go after the shader's own uniforms, each typed as a uniform buffer.
            result.add(new BindGroupLayout.UniformDescription(name, UniformType.UNIFORM_BUFFER));
        }
        return result == null ? uniforms : result;
    }
}
