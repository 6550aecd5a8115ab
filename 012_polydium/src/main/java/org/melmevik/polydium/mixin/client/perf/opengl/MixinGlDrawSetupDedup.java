/*
 * Cuts repeated GL state pushes in the command encoder's draw setup. createRenderPass clears the
 * per-pass state. trySetup records the program it started with and captures the set it clears;
 * when that set is the drawing pass's dirty set, it is empty and the program did not change,
 * uniform upload sees a cached map with the Ubo entries removed. Scissor calls matching the last
 * box of the pass are dropped. Within one executeDraw or executeDrawMultiple, the vertex array and
 * index buffer are rebound only when the format, buffer or handle changes.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.opengl.VertexArrayCache;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.melmevik.polydium.client.perf.GlPassDirty;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips redundant state pushes in GlCommandEncoder: Ubo uniforms when the drawing pass has nothing
 * dirty and the program is unchanged, and repeated scissor, vertex array and index buffer binds.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class MixinGlDrawSetupDedup {
    /**
     * Read at the head of trySetup, before trySetup can switch programs, so it can be compared
     * later.
     */
    @Shadow
    private GlProgram lastProgram;

    // Program whose non-Ubo uniforms are cached in polydium$textures.
    @Unique
    private GlProgram polydium$texturesProgram;

    /**
     * Single-entry cache that belongs to polydium$texturesProgram; the same map instance is
     * returned until the program changes.
     */
    @Unique
    private Map<?, ?> polydium$textures;

    /**
     * The set that trySetup last cleared, compared by identity with GlPassDirty.drawing; null from
     * createRenderPass until trySetup clears a set.
     */
    @Unique
    private Set<?> polydium$passDirty;

    /**
     * If this equals the program being set up, trySetup kept the same program, so its Ubo values
     * from the previous draw still apply.
     */
    @Unique
    private GlProgram polydium$programBefore;

    // Last scissor box set within the current pass.
    @Unique
    private boolean polydium$scissorSet;

    /**
     * These four values only mean something while polydium$scissorSet is true.
     */
    @Unique
    private int polydium$scissorX;

    @Unique
    private int polydium$scissorY;

    @Unique
    private int polydium$scissorWidth;

    @Unique
    private int polydium$scissorHeight;

    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private void polydium$resetPassState(CallbackInfoReturnable<?> cir) {
        // A new pass has no known dirty set yet, so no Ubo skip can happen before trySetup
        // captures one.
        polydium$passDirty = null;
        // Forces the first scissor call of each pass to reach GL, even if its box matches the last
        // pass.
        polydium$scissorSet = false;
    }

    @Inject(method = "trySetup", at = @At("HEAD"))
    private void polydium$captureProgram(CallbackInfoReturnable<Boolean> cir) {
        // Captured at HEAD because trySetup may replace lastProgram before the uniform map is
        // requested.
        polydium$programBefore = this.lastProgram;
    }

    /**
     * ordinal 1 wraps only the second getUniforms call in trySetup; any other calls are untouched.
     */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlProgram;getUniforms()Ljava/util/Map;", ordinal = 1))
    private Map<?, ?> polydium$skipCleanUniforms(GlProgram program, Operation<Map<?, ?>> original) {
        Set<?> dirty = polydium$passDirty;
        // All four checks must pass, e.g. the set is the drawing pass's, it has been emptied and
        // the program is unchanged; a null, foreign or non-empty set, or a new program, gets the
        // full map.
        if (dirty != null && dirty == GlPassDirty.drawing && dirty.isEmpty() && program == polydium$programBefore) {
            return polydium$texturesOf(program, original);
        }

        return original.call(program);
    }

    // The program's uniforms without the Ubo entries, cached per program.
    @Unique
    private Map<?, ?> polydium$texturesOf(GlProgram program, Operation<Map<?, ?>> original) {
        // Programs are compared by identity, e.g. A builds, A reuses, B rebuilds, and A again
        // rebuilds, because only one program is kept.
        if (program != polydium$texturesProgram) {
            Map<Object, Object> textures = new HashMap<>();
            for (Map.Entry<?, ?> entry : original.call(program).entrySet()) {
                // Dropping the Ubo entries means the caller only walks the other uniforms.
                if (!(entry.getValue() instanceof Uniform.Ubo)) {
                    textures.put(entry.getKey(), entry.getValue());
                }
            }

            this.polydium$textures = textures;
            this.polydium$texturesProgram = program;
        }

        return this.polydium$textures;
    }

    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Ljava/util/Set;clear()V"))
    private void polydium$trackDirtySet(Set<?> dirty, Operation<Void> original) {
        // Recorded before the clear runs; the skip check compares this instance, not its contents.
        this.polydium$passDirty = dirty;
        original.call(dirty);
    }

    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_scissorBox(IIII)V"))
    private void polydium$scissorIfChanged(int x, int y, int width, int height, Operation<Void> original) {
        // For example, (0, 0, 800, 600) sent twice in one pass reaches GL once.
        if (this.polydium$scissorSet && x == this.polydium$scissorX && y == this.polydium$scissorY && width == this.polydium$scissorWidth && height == this.polydium$scissorHeight) return;

        // The box is recorded before the call, so the next identical box is skipped.
        this.polydium$scissorSet = true;
        this.polydium$scissorX = x;
        this.polydium$scissorY = y;
        this.polydium$scissorWidth = width;
        this.polydium$scissorHeight = height;
        original.call(x, y, width, height);
    }

    /**
     * Last vertex buffer bound in the current draw, compared by identity.
     */
    @Unique
    private GlBuffer polydium$vertexBuffer;

    @Unique
    private VertexFormat polydium$vertexFormat;

    // -1 means no index buffer bound yet in this draw.
    @Unique
    private int polydium$indexHandle;

    @Inject(method = { "executeDraw", "executeDrawMultiple" }, at = @At("HEAD"))
    private void polydium$resetDrawBindings(CallbackInfo ci) {
        // Only the format is cleared; the next bind compares a non-null format against null, so
        // the first bind of each draw reaches GL.
        this.polydium$vertexFormat = null;
        this.polydium$indexHandle = -1;
    }

    @WrapOperation(method = "drawFromBuffers", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/VertexArrayCache;bindVertexArray(Lcom/mojang/blaze3d/vertex/VertexFormat;Lcom/mojang/blaze3d/opengl/GlBuffer;)V"))
    private void polydium$bindVertexArrayIfChanged(VertexArrayCache vertexArrayCache, VertexFormat format, GlBuffer buffer, Operation<Void> original) {
        // Both format and buffer must be the same instances as last time for the bind to be
        // skipped.
        if (format == this.polydium$vertexFormat && buffer == this.polydium$vertexBuffer) return;

        this.polydium$vertexFormat = format;
        this.polydium$vertexBuffer = buffer;
        original.call(vertexArrayCache, format, buffer);
    }

    @WrapOperation(method = "drawFromBuffers", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindBuffer(II)V"))
    private void polydium$bindIndexIfChanged(int target, int handle, Operation<Void> original) {
        // Only the handle is compared; after the reset to -1, the first index bind in a draw
        // always goes through.
        if (handle == this.polydium$indexHandle) return;

        this.polydium$indexHandle = handle;
        original.call(target, handle);
    }
}
