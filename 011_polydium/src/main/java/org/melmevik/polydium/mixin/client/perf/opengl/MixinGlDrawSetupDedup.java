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
import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.compat.Mods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Draw-setup dedup: uniform-upload skip, glDrawBuffers and scissor dedup, and index-buffer rebinds gated on the VAO. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class MixinGlDrawSetupDedup {

    @Unique private static final boolean polydium$IRIS = Mods.loaded("iris");

    @Shadow private GlProgram lastProgram;
    @Shadow private VertexArrayCache.VertexArray lastVertexArray;

    @Unique private GlProgram polydium$programBefore;
    @Unique private GlProgram polydium$texturesProgram;
    @Unique private Map<?, ?> polydium$textures;

    /** Resets the per-pass dedup state when a new render pass starts. */
    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private void polydium$resetPassState(CallbackInfoReturnable<?> cir) {
        polydium$passDirty = null;
        polydium$drawBuffersDone = false;
        polydium$scissorSet = false;
    }

    @Unique private Set<?> polydium$passDirty;

    @Inject(method = "trySetup", at = @At("HEAD"))
    private void polydium$captureProgram(CallbackInfoReturnable<Boolean> cir) {
        polydium$programBefore = this.lastProgram;
    }

    /** With no dirty uniforms in the drawing pass and the same program as before, only the non-UBO entries are handed on. */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlProgram;getUniforms()Ljava/util/Map;", ordinal = 1))
    private Map<?, ?> polydium$skipCleanUniforms(GlProgram program, Operation<Map<?, ?>> original) {
        Set<?> dirty = polydium$passDirty;
        if (dirty != null && dirty == GlPassDirty.drawing && dirty.isEmpty()
                && program == this.polydium$programBefore && !IrisShaders.packInUse()) {
            return polydium$texturesOf(program, original);
        }
        return original.call(program);
    }

    /** Cached per-program view of the uniforms without the UBO entries. */
    @Unique
    private Map<?, ?> polydium$texturesOf(GlProgram program, Operation<Map<?, ?>> original) {
        if (program != this.polydium$texturesProgram) {
            Map<Object, Object> textures = new HashMap<>();
            for (Map.Entry<?, ?> entry : original.<Map<?, ?>>call(program).entrySet()) {
                if (!(entry.getValue() instanceof Uniform.Ubo)) textures.put(entry.getKey(), entry.getValue());
            }
            this.polydium$textures = textures;
            this.polydium$texturesProgram = program;
        }
        return this.polydium$textures;
    }

    /** Remembers the pass's dirty-uniform set before it is cleared. */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE", target = "Ljava/util/Set;clear()V"))
    private void polydium$trackDirtySet(Set<?> dirty, Operation<Void> original) {
        this.polydium$passDirty = dirty;
        original.call(dirty);
    }

    @Unique private boolean polydium$drawBuffersDone;

    /** Issued only once per pass unless Iris is loaded. */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL33C;glDrawBuffers([I)V"))
    private void polydium$drawBuffersOnce(int[] buffers, Operation<Void> original) {
        if (polydium$IRIS || !this.polydium$drawBuffersDone) {
            this.polydium$drawBuffersDone = true;
            original.call((Object) buffers);
        }
    }

    @Unique private boolean polydium$scissorSet;
    @Unique private int polydium$scissorX;
    @Unique private int polydium$scissorY;
    @Unique private int polydium$scissorWidth;
    @Unique private int polydium$scissorHeight;

    /** Skips the scissor call when the box equals the last one set in this pass, unless a shader pack is in use. */
    @WrapOperation(method = "trySetup", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_scissorBox(IIII)V"))
    private void polydium$scissorIfChanged(int x, int y, int width, int height, Operation<Void> original) {
        if (this.polydium$scissorSet && x == this.polydium$scissorX && y == this.polydium$scissorY
                && width == this.polydium$scissorWidth && height == this.polydium$scissorHeight
                && !IrisShaders.packInUse()) {
            return;
        }
        this.polydium$scissorSet = true;
        this.polydium$scissorX = x;
        this.polydium$scissorY = y;
        this.polydium$scissorWidth = width;
        this.polydium$scissorHeight = height;
        original.call(x, y, width, height);
    }

    @Unique private Object polydium$indexArray;
    @Unique private int polydium$indexHandle;

    /** Forgets the cached index-buffer binding at the start of each draw call. */
    @Inject(method = {"executeDraw", "executeDrawMultiple"}, at = @At("HEAD"))
    private void polydium$resetIndexBinding(CallbackInfo ci) {
        this.polydium$indexHandle = -1;
    }

    /** The element-array binding is part of VAO state, so the rebind is skipped while both handle and VAO are unchanged. */
    @WrapOperation(method = "drawFromBuffers", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindBuffer(II)V"))
    private void polydium$bindIndexIfChanged(int target, int handle, Operation<Void> original) {
        if (handle == this.polydium$indexHandle && this.lastVertexArray == this.polydium$indexArray) return;
        this.polydium$indexArray = this.lastVertexArray;
        this.polydium$indexHandle = handle;
        original.call(target, handle);
    }
}
