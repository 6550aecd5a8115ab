/*
 * Pseudo mixin naming six optional lumina renderer classes: the picture-in-picture renderer, the
 * GL backend, the shape and texture renderers, GLUtils and its nested GLState. It declares no
 * members, and remap = false leaves the names unmapped.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = {
    "co/stellarskys/stella/api/lumina/LuminaPIPRenderer",
    "co/stellarskys/stella/api/lumina/renderer/gl/GLBackend",
    "co/stellarskys/stella/api/lumina/renderer/gl/GLShapeRenderer",
    "co/stellarskys/stella/api/lumina/renderer/gl/GLTextureRenderer",
    "co/stellarskys/stella/api/lumina/renderer/gl/GLUtils",
    "co/stellarskys/stella/api/lumina/renderer/gl/GLUtils$GLState"
}, remap = false)
public class MixinVulkanStella {
}
