package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.opengl.VertexArrayCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.melmevik.polydium.client.perf.GlPassDirty;
import org.melmevik.polydium.compat.Mods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips redundant GL state calls during draw setup: clean UBO rebinds, repeated
 * {@code glDrawBuffers}, unchanged scissor boxes and unchanged index-buffer binds.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class MixinGlDrawSetupDedup {
    @Shadow private GlProgram lastProgram;

    /// With Iris loaded, {@code glDrawBuffers} is never deduplicated.
    @Unique private static final boolean polydium$IRIS = Mods.loaded("iris");

    /// Last bound vertex array, compared for the index-bind dedup.
    @Shadow private VertexArrayCache.VertexArray lastVertexArray;

    @Unique private GlProgram polydium$programBefore;
    @Unique private GlProgram polydium$texturesProgram;
    @Unique private Map<?, ?> polydium$textures;
    @Unique private Set<?> polydium$passDirty;
    @Unique private boolean polydium$drawBuffersDone;

    /// Last scissor box requested in this pass.
    @Unique private boolean polydium$scissorSet;
    @Unique private int polydium$scissorX;
    @Unique private int polydium$scissorY;
    @Unique private int polydium$scissorWidth;
    @Unique private int polydium$scissorHeight;

    /// Index buffer last bound and the vertex array it was bound with.
    @Unique private Object polydium$indexArray;
    @Unique private int polydium$indexHandle;

    /**
     * Clears the per-pass memos when a new render pass is opened.
     */
    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private void polydium$resetPassState(final CallbackInfoReturnable<?> cir) {
        this.polydium$passDirty = null;
        this.polydium$drawBuffersDone = false;
        this.polydium$scissorSet = false;
    }

    @Inject(method = "trySetup", at = @At("HEAD"))
    private void polydium$captureProgram(final CallbackInfoReturnable<Boolean> cir) {
        this.polydium$programBefore = this.lastProgram;
    }

    /**
     * When the drawing pass has no dirty uniforms and the program is unchanged, only the non-UBO
     * uniforms are handed to the binding loop.
     */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlProgram;getUniforms()Ljava/util/Map;", ordinal = 1))
    private Map<?, ?> polydium$skipCleanUniforms(final GlProgram program, final Operation<Map<?, ?>> original) {
        final Set<?> dirty = this.polydium$passDirty;

        if (dirty != null && dirty == GlPassDirty.drawing && dirty.isEmpty() && program == this.polydium$programBefore) {
            return polydium$texturesOf(program, original);
        }

        return original.call(program);
    }

    /**
     * Cached by program identity; a different program rebuilds the map.
     */
    @Unique
    private Map<?, ?> polydium$texturesOf(final GlProgram program, final Operation<Map<?, ?>> original) {
        if (program != this.polydium$texturesProgram) {
            final Map<Object, Object> textures = new HashMap<>();

            for (final Map.Entry<?, ?> entry : original.call(program).entrySet()) {
                if (!(entry.getValue() instanceof Uniform.Ubo)) {
                    textures.put(entry.getKey(), entry.getValue());
                }
            }

            this.polydium$textures = textures;
            this.polydium$texturesProgram = program;
        }

        return this.polydium$textures;
    }

    /**
     * Remembers which dirty-uniform set the setup clears.
     */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Ljava/util/Set;clear()V"))
    private void polydium$trackDirtySet(final Set<?> dirty, final Operation<Void> original) {
        this.polydium$passDirty = dirty;
        original.call(dirty);
    }

    /**
     * Calls {@code glDrawBuffers} once per render pass, or every time when Iris is loaded.
     */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glDrawBuffers([I)V"))
    private void polydium$drawBuffersOnce(final int[] buffers, final Operation<Void> original) {
        if (polydium$IRIS || !this.polydium$drawBuffersDone) {
            this.polydium$drawBuffersDone = true;
            original.call((Object) buffers);
        }
    }

    /**
     * Skips re-setting a scissor box equal to the last one in this pass.
     */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_scissorBox(IIII)V"))
    private void polydium$scissorIfChanged(final int x, final int y, final int width, final int height, final Operation<Void> original) {
        if (this.polydium$scissorSet
            && x == this.polydium$scissorX
            && y == this.polydium$scissorY
            && width == this.polydium$scissorWidth
            && height == this.polydium$scissorHeight
        ) {
            return;
        }

        this.polydium$scissorSet = true;
        this.polydium$scissorX = x;
        this.polydium$scissorY = y;
        this.polydium$scissorWidth = width;
        this.polydium$scissorHeight = height;
        original.call(x, y, width, height);
    }

    /**
     * Forgets the index binding at the start of every draw execution.
     */
    @Inject(method = { "executeDraw", "executeDrawMultiple" }, at = @At("HEAD"))
    private void polydium$resetIndexBinding(final CallbackInfo ci) {
        this.polydium$indexHandle = -1;
    }

    @WrapOperation(method = "drawFromBuffers", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindBuffer(II)V"))
    private void polydium$bindIndexIfChanged(final int target, final int handle, final Operation<Void> original) {
        if (handle == this.polydium$indexHandle && this.lastVertexArray == this.polydium$indexArray) {
            return;
        }

        this.polydium$indexArray = this.lastVertexArray;
        this.polydium$indexHandle = handle;
        original.call(target, handle);
    }
}
