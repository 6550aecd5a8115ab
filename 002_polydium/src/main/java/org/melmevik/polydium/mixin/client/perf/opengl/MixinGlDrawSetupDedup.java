/*
 * Keeps per-encoder state between calls so it can skip work inside method_68351 and method_68353.
 * createRenderPass resets the pass-scoped state, which is the dirty set and the scissor box. The
 * HEAD of method_68351 records field_57849, and the Set.clear call inside that method shows which
 * dirty set belongs to the pass. The uniform-map shortcut needs that set to be the same object
 * that GlPassDirty.drawing publishes, and it must be empty. The program must also equal the one
 * recorded at entry. Vertex and index tracking restarts at each call of method_68352 and
 * method_68355.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10859;
import net.minecraft.class_10869;
import net.minecraft.class_284;
import net.minecraft.class_5944;

import org.melmevik.polydium.client.perf.GlPassDirty;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops redundant per-draw state work in the encoder: while the program is unchanged and nothing is dirty, the program's
 * map is served from a per-program cache without its class_11272 entries; an unchanged scissor box is not re-emitted;
 * and vertex-array and index-buffer binds are skipped when the format/buffer or index handle repeat.
 */
@Mixin(targets = "net/minecraft/class_10860")
public abstract class MixinGlDrawSetupDedup {

    @Shadow
    private class_5944 field_57849;

    /**
     * Holds field_57849 as it was when method_68351 began, and is compared by identity with the
     * program whose map is fetched.
     */
    @Unique
    private class_5944 polydium$programBefore;

    /**
     * The program that the cached filtered map belongs to. Asking for a different program rebuilds
     * the cache, so only one program's map is held at a time.
     */
    @Unique
    private class_5944 polydium$texturesProgram;
    @Unique
    private Map<?, ?> polydium$textures;
    /**
     * Null after each createRenderPass until method_68351 clears a set, and while it is null the
     * uniform shortcut never fires.
     */
    @Unique
    private Set<?> polydium$passDirty;
    /**
     * False after createRenderPass, so the first scissor call in a pass is always sent whatever
     * its values.
     */
    @Unique
    private boolean polydium$scissorSet;
    @Unique
    private int polydium$scissorX;
    @Unique
    private int polydium$scissorY;
    @Unique
    private int polydium$scissorWidth;
    @Unique
    private int polydium$scissorHeight;

    @Unique
    private VertexFormat polydium$vertexFormat;
    @Unique
    private class_10859 polydium$vertexBuffer;
    @Unique
    private int polydium$indexHandle;

    /**
     * A new pass starts with no known dirty set and no known scissor box, so state from the
     * previous pass cannot cause a skip.
     */
    @Inject(method = "createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;", at = @At("HEAD"))
    private void polydium$resetPassState(final CallbackInfoReturnable<?> cir) {
        this.polydium$passDirty = null;
        this.polydium$scissorSet = false;
    }

    @Inject(method = "method_68351", at = @At("HEAD"))
    private void polydium$captureProgram(final CallbackInfoReturnable<Boolean> cir) {
        // Taken at HEAD so the later map fetch can tell whether the program it is given is the one
        // the encoder held on entry.
        this.polydium$programBefore = this.field_57849;
    }

    /**
     * With ordinal = 1 only the second method_68406 call in method_68351 is wrapped, and the first
     * call is left alone.
     */
    @WrapOperation(
            method = "method_68351",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5944;method_68406()Ljava/util/Map;", ordinal = 1)
    )
    private Map<?, ?> polydium$skipCleanUniforms(final class_5944 program, final Operation<Map<?, ?>> original) {
        // When the tracked dirty set is the one of the pass being drawn, is empty, and the program did not change, use the cached map without class_11272 entries.
        final Set<?> dirty = this.polydium$passDirty;
        // Example: the same program and an empty dirty set that is also GlPassDirty.drawing
        // returns the filtered cache. A single entry in the set, a different set object or a
        // changed program makes it fetch the full map.
        if (dirty != null && dirty == GlPassDirty.drawing && dirty.isEmpty() && program == this.polydium$programBefore) {
            return this.polydium$texturesOf(program, original);
        }
        return original.call(program);
    }

    @Unique
    private Map<?, ?> polydium$texturesOf(final class_5944 program, final Operation<Map<?, ?>> original) {
        // Programs are compared by identity, so any new program object causes a rebuild even if
        // its content is the same.
        if (program != this.polydium$texturesProgram) {
            final Map<Object, Object> filtered = new HashMap<>();
            // The full map is fetched once per rebuild, and later hits for the same program return
            // the stored copy without calling original.
            for (final Map.Entry<?, ?> entry : original.call(program).entrySet()) {
                if (!(entry.getValue() instanceof class_284.class_11272)) filtered.put(entry.getKey(), entry.getValue());
            }
            this.polydium$textures = filtered;
            this.polydium$texturesProgram = program;
        }
        return this.polydium$textures;
    }

    @WrapOperation(
            method = "method_68351",
            at = @At(value = "INVOKE", target = "Ljava/util/Set;clear()V")
    )
    private void polydium$trackDirtySet(final Set<?> dirty, final Operation<Void> original) {
        // Remember the set cleared here as the pass's dirty set.
        this.polydium$passDirty = dirty;
        // The reference is kept after clearing, so a later isEmpty check sees any entries added to
        // this same set since the clear.
        original.call(dirty);
    }

    // Skip the scissor box call when it matches the last box set in this pass.
    @WrapOperation(
            method = "method_68351",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_scissorBox(IIII)V")
    )
    private void polydium$scissorIfChanged(final int x, final int y, final int width, final int height, final Operation<Void> original) {
        // Example: boxes (0,0,800,600) and then (0,0,800,600) send one call. A change in any of
        // the four values sends the call and becomes the remembered box.
        if (this.polydium$scissorSet && x == this.polydium$scissorX && y == this.polydium$scissorY && width == this.polydium$scissorWidth && height == this.polydium$scissorHeight) return;
        // The box is recorded just before the real call, so the stored values always match the
        // last box that was sent.
        this.polydium$scissorSet = true;
        this.polydium$scissorX = x;
        this.polydium$scissorY = y;
        this.polydium$scissorWidth = width;
        this.polydium$scissorHeight = height;
        original.call(x, y, width, height);
    }

    // Forget the tracked vertex-array and index-buffer binds at the start of method_68352 and method_68355.
    @Inject(method = {"method_68352", "method_68355"}, at = @At("HEAD"))
    private void polydium$resetDrawBindings(CallbackInfo ci) {
        // Only the format is cleared, and that is enough. A skip needs both fields to match, so
        // the next bind goes through unless the format passed is itself null.
        this.polydium$vertexFormat = null;
        // -1 forces the next index bind to go through for any non-negative handle.
        this.polydium$indexHandle = -1;
    }

    // Skip the vertex-array bind when both the format and the buffer are the same objects as last time.
    @WrapOperation(
            method = "method_68353",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10869;method_68428(Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/minecraft/class_10859;)V")
    )
    private void polydium$bindVertexArrayIfChanged(final class_10869 cache, final VertexFormat format, final class_10859 buffer, final Operation<Void> original) {
        // Both objects are compared by identity, so a different buffer with the same format still
        // causes a rebind.
        if (format == this.polydium$vertexFormat && buffer == this.polydium$vertexBuffer) return;
        this.polydium$vertexFormat = format;
        this.polydium$vertexBuffer = buffer;
        original.call(cache, format, buffer);
    }

    // Skip the index-buffer bind when the handle repeats.
    @WrapOperation(
            method = "method_68353",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindBuffer(II)V")
    )
    private void polydium$bindIndexIfChanged(final int target, final int handle, final Operation<Void> original) {
        // The target is not compared, so a repeated handle is skipped whichever target it is bound
        // to.
        if (handle == this.polydium$indexHandle) return;
        this.polydium$indexHandle = handle;
        original.call(target, handle);
    }
}
