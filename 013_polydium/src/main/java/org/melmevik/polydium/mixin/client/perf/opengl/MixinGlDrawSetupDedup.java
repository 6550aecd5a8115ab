/*
 * Removes redundant GL calls from the command encoder's draw setup by remembering what it last
 * issued. It tracks uniform sets, draw buffers, the scissor box and element-array bindings. The
 * render-pass mixin publishes the dirty set of the pass that is drawing in GlPassDirty.drawing.
 * This class captures the set that trySetup clears, so a later setup can test pass identity,
 * emptiness and program. createRenderPass resets the per-pass state. Each trySetup reads, then
 * clears, the Sodium batch flag. All memo fields live on the encoder instance.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.opengl.VertexArrayCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL15C;
import org.melmevik.polydium.client.perf.GlPassDirty;
import org.melmevik.polydium.client.perf.SodiumGlIndirect;
import org.melmevik.polydium.compat.Mods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class MixinGlDrawSetupDedup {
    /**
     * Read once when the class loads. With Iris present, draw buffers are listed on every setup
     * instead of once per pass.
     */
    @Unique
    private static final boolean polydium$IRIS = Mods.loaded("iris");

    /**
     * Read at the head of trySetup to learn which program was bound before this setup.
     */
    @Shadow private GlProgram lastProgram;
    /**
     * Compared against the remembered arrays, because element-array bindings belong to the vertex
     * array that was current when they were made.
     */
    @Shadow private VertexArrayCache.VertexArray lastVertexArray;

    @Unique private GlProgram polydium$programBefore; // the program trySetup started with
    /**
     * Rebuilt whenever a different program object reaches the filter.
     */
    @Unique private GlProgram polydium$texturesProgram; // program the cached texture map belongs to
    @Unique private Map<?, ?> polydium$textures; // non-UBO uniforms only
    @Unique private Set<?> polydium$passDirty; // this render pass's dirtyUniforms set
    @Unique private boolean polydium$drawBuffersDone; // per-pass gate
    @Unique private boolean polydium$scissorSet;
    @Unique private int polydium$scissorX;
    @Unique private int polydium$scissorY;
    @Unique private int polydium$scissorWidth;
    @Unique private int polydium$scissorHeight;

    // Last element-array binding issued from drawFromBuffers and the vertex array it belongs to.
    @Unique private Object polydium$indexArray;
    @Unique private int polydium$indexHandle;

    // whether the current / previous setup belongs to a Sodium batch
    @Unique private boolean polydium$sodiumBatch;
    @Unique private boolean polydium$lastSodiumBatch;
    // dedup bindBuffer(GL_ELEMENT_ARRAY_BUFFER) between consecutive sodium batches
    @Unique private Set<?> polydium$sodiumIndexPass;
    @Unique private Object polydium$sodiumIndexArray;
    @Unique private int polydium$sodiumIndexHandle;

    // Reset the per-pass dedup state whenever a render pass is created.
    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private void polydium$resetPassState(CallbackInfoReturnable<?> cir) {
        // The previous pass's dirty set must not be mistaken for the new pass's.
        polydium$passDirty = null;
        // Lets the first setup of the new pass list its draw buffers.
        polydium$drawBuffersDone = false;
        // Forces the first scissor box of the new pass through, whatever the remembered values
        // are.
        polydium$scissorSet = false;
        // Keeps a Sodium index binding memo from matching across passes.
        polydium$sodiumIndexPass = null;
    }

    // Remember the program bound before setup and consume the Sodium batch flag.
    @Inject(method = "trySetup", at = @At("HEAD"))
    private void polydium$captureProgram(CallbackInfoReturnable<Boolean> cir) {
        polydium$programBefore = this.lastProgram;
        // The flag is cleared right after it is read, so it covers exactly one setup. A Sodium
        // batch must raise it again before every trySetup.
        polydium$sodiumBatch = SodiumGlIndirect.batchDrawing;
        SodiumGlIndirect.batchDrawing = false;
    }

    @WrapOperation(
        method = "trySetup",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlProgram;getUniforms()Ljava/util/Map;", ordinal = 1) // clean uniforms only
    )
    private Map<?, ?> polydium$skipCleanUniforms(GlProgram instance, Operation<Map<?, ?>> original) {
        Set<?> dirty = polydium$passDirty;
        // The set must be the very object the pass that is drawing published, and it must be
        // empty, meaning no uniform changed since the last clear. The program must also be the one
        // bound when setup began. If any test fails, the full map is used.
        if (dirty != null && dirty == GlPassDirty.drawing && dirty.isEmpty() && instance == polydium$programBefore) {
            // consecutive Sodium batches rebind nothing
            if (polydium$sodiumBatch && polydium$lastSodiumBatch) return Map.of();

            // otherwise only the non-UBO uniforms are rebound
            return polydium$texturesOf(instance, original);
        }
        // This is the second getUniforms call in trySetup, so only that call's result is narrowed.
        return original.call(instance);
    }

    @Unique
    private Map<?, ?> polydium$texturesOf(GlProgram instance, Operation<Map<?, ?>> original) {
        // Filter once per program and reuse the cached map.
        if (instance != this.polydium$texturesProgram) {
            // The filter runs only when the program identity changes. Example: with programs
            // alternating A, B, A, each switch rebuilds the map. Repeated setups with A reuse it.
            Map<Object, Object> textures = new HashMap<>();
            Map<?, ?> uniforms = original.call(instance);
            for (Map.Entry<?, ?> entry : uniforms.entrySet()) {
                // UBO uniforms are dropped from the map, and every other uniform type is kept.
                if (entry.getValue() instanceof Uniform.Ubo) continue;
                textures.put(entry.getKey(), entry.getValue());
            }
            this.polydium$textures = textures;
            this.polydium$texturesProgram = instance;
        }
        return this.polydium$textures;
    }

    // Remember the dirty set trySetup clears, i.e. the current pass's.
    @WrapOperation(
        method = "trySetup",
        at = @At(value = "INVOKE", target = "Ljava/util/Set;clear()V")
    )
    private void polydium$trackDirtySet(Set<?> instance, Operation<Void> original) {
        // The set cleared here is assumed to be the current pass's. It is later compared against
        // GlPassDirty.drawing.
        this.polydium$passDirty = instance;
        // Records whether the setup that cleared the set was a Sodium batch. The next setup can
        // then test whether two batches ran back to back.
        this.polydium$lastSodiumBatch = this.polydium$sodiumBatch;
        original.call(instance);
    }

    // List the draw buffers once per pass; with Iris loaded, on every setup.
    @WrapOperation(
        method = "trySetup",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glDrawBuffers([I)V")
    )
    private void polydium$drawBuffersOnce(int[] bufs, Operation<Void> original) {
        // After the first call of a pass, later calls are dropped unless Iris is loaded.
        if (polydium$IRIS || !polydium$drawBuffersDone) {
            polydium$drawBuffersDone = true;
            original.call(bufs);
        }
    }

    @WrapOperation(
        method = "trySetup",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_scissorBox(IIII)V")
    )
    private void polydium$scissorIfChanged(int x, int y, int width, int height, Operation<Void> original) {
        // Goes through on the first call of the pass or when any of the four values differs.
        // Example: (0, 0, 800, 600) twice in a row issues only the first call.
        if (!this.polydium$scissorSet
            || x != this.polydium$scissorX
            || y != this.polydium$scissorY
            || width != this.polydium$scissorWidth
            || height != this.polydium$scissorHeight) {
            this.polydium$scissorSet = true;
            this.polydium$scissorX = x;
            this.polydium$scissorY = y;
            this.polydium$scissorWidth = width;
            this.polydium$scissorHeight = height;
            original.call(x, y, width, height);
        }
    }

    // Skip redundant element-array binds between Sodium batches of the same pass.
    @WrapOperation(method = {"executeDraws", "executeDrawIndirect"}, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindBuffer(II)V"))
    private void polydium$bindSodiumIndexIfChanged(int target, int handle, Operation<Void> original) {
        if (target == GL15C.GL_ELEMENT_ARRAY_BUFFER) {
            // A non-batch bind clears the batch memo, so the next Sodium batch rebinds.
            if (!polydium$sodiumBatch) {
                this.polydium$sodiumIndexPass = null;
                original.call(target, handle);
            } else if (this.polydium$sodiumIndexPass == null || this.polydium$sodiumIndexPass != GlPassDirty.drawing
                    || this.polydium$sodiumIndexArray != this.lastVertexArray || this.polydium$sodiumIndexHandle != handle) {
                // The next batch bind is skipped only when the pass set, the vertex array and the
                // handle all match these values.
                this.polydium$sodiumIndexPass = GlPassDirty.drawing;
                this.polydium$sodiumIndexArray = this.lastVertexArray;
                this.polydium$sodiumIndexHandle = handle;
                original.call(target, handle);
            }
        } else original.call(target, handle);
    }

    /**
     * A handle of -1 makes the first drawFromBuffers bind of each draw differ from the memo,
     * unless the handle passed is itself -1.
     */
    @Inject(method = {"executeDraw", "executeDrawMultiple"}, at = @At("HEAD"))
    private void polydium$resetIndexBinding(CallbackInfo ci) {
        // Force the first element-array bind of each draw call through.
        this.polydium$indexHandle = -1;
    }

    @WrapOperation(
        method = "drawFromBuffers",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindBuffer(II)V")
    )
    private void polydium$bindIndexIfChanged(int target, int handle, Operation<Void> original) {
        // a non-sodium drawFromBuffers call after a sodium batch would alias the element binding
        this.polydium$sodiumIndexPass = null;

        // the element binding is vertex-array state, rebound whenever the array changes
        if (handle != this.polydium$indexHandle || this.lastVertexArray != this.polydium$indexArray) {
            // The pair stored here (array, handle) is compared on the next bind.
            this.polydium$indexArray = this.lastVertexArray;
            this.polydium$indexHandle = handle;
            original.call(target, handle);
        }
    }
}
