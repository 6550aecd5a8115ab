package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_383;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * the game's font atlas packs new glyphs with a binary tree whose insert walks the nodes recursively. Each node
 * caches an upper bound of the free area it or its children can still offer (stored as a per-axis nibble holding
 * the bit length of the size) and the search skips subtrees the glyph plainly does not fit. the cached values are
 * refreshed after every insert, from the children once a node has split.
 */
@Mixin(targets = "net/minecraft/class_380$class_381", priority = 999)
public abstract class MixinFontTextureNodeFreeSpace {
    @Unique
    private static final int NIBBLE = 4;
    @Unique
    private static final int NIBBLE_MASK = 0xf;

    @Shadow
    @Final
    private int field_2267;
    @Shadow
    @Final
    private int field_2266;
    @Shadow
    private boolean field_2265;

    /**
     * Zero in both nibbles means full: no size fits under a bit length of 0.
     */
    @Unique
    private byte polydium$freeBits; // u | v << 4, bit length of each axis of the node's free area (15 = "any")
    @Unique
    private MixinFontTextureNodeFreeSpace polydium$left;
    @Unique
    private MixinFontTextureNodeFreeSpace polydium$right;

    /**
     * A new node has no children yet, so it starts from its own width and height, or 0 if already
     * taken.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$startFree(int x, int y, int width, int height, CallbackInfo ci) {
        this.polydium$refresh();
    }

    @Inject(method = "method_2024", at = @At("HEAD"), cancellable = true)
    private void polydium$skipFull(class_383 glyph, CallbackInfoReturnable<Object> cir) {
        int free = this.polydium$freeBits;
        // Returning null skips the recursive search as a failed insert when either glyph side
        // cannot fit the bound.
        if (!polydium$fits(glyph.method_2031(), free & NIBBLE_MASK) || !polydium$fits(glyph.method_2032(), free >>> NIBBLE & NIBBLE_MASK)) cir.setReturnValue(null);
    }

    @Inject(method = "method_2024", at = @At("RETURN"))
    private void polydium$refreshAfterInsert(class_383 glyph, CallbackInfoReturnable<Object> cir) {
        // a node can fill up without splitting; fill-up propagates to the ancestors only if they re-derive their
        // bounds no matter what
        this.polydium$refresh();
    }

    /**
     * The children are mirrored on each write, so refresh can combine their bounds without reading
     * the game's fields.
     */
    @WrapOperation(method = "method_2024", at = @At(value = "FIELD", target = "Lnet/minecraft/class_380$class_381;field_2270:Lnet/minecraft/class_380$class_381;", opcode = Opcodes.PUTFIELD))
    private void polydium$trackLeft(MixinFontTextureNodeFreeSpace instance, MixinFontTextureNodeFreeSpace value, Operation<Void> original) {
        original.call(instance, value);
        instance.polydium$left = value;
    }

    @WrapOperation(method = "method_2024", at = @At(value = "FIELD", target = "Lnet/minecraft/class_380$class_381;field_2271:Lnet/minecraft/class_380$class_381;", opcode = Opcodes.PUTFIELD))
    private void polydium$trackRight(MixinFontTextureNodeFreeSpace instance, MixinFontTextureNodeFreeSpace value, Operation<Void> original) {
        original.call(instance, value);
        instance.polydium$right = value;
    }

    @Unique
    private void polydium$refresh() {
        if (this.polydium$left != null && this.polydium$right != null) {
            int l = this.polydium$left.polydium$freeBits;
            int r = this.polydium$right.polydium$freeBits;
            // Each axis takes the larger child bound, so with l = 0x35 and r = 0x52 it becomes
            // 0x55; this is an upper bound only, not a promise of a fit.
            this.polydium$freeBits = (byte) (Math.max(l & NIBBLE_MASK, r & NIBBLE_MASK) | Math.max(l >>> NIBBLE & NIBBLE_MASK, r >>> NIBBLE & NIBBLE_MASK) << NIBBLE);
        } else {
            // A leaf in use offers nothing; a free 16 by 8 leaf gives 5 | 4 << 4 = 0x45.
            this.polydium$freeBits = this.field_2265 ? (byte) 0 : (byte) (polydium$bits(this.field_2267) | polydium$bits(this.field_2266) << NIBBLE);
        }
    }

    @Unique
    private static boolean polydium$fits(int size, int bits) {
        // A 15 always fits, so sizes of 2^15 and up are never wrongly skipped; otherwise 16 fits
        // under bit length 5 because 16 < 32.
        return bits == NIBBLE_MASK || size < 1 << bits;
    }

    @Unique
    private static int polydium$bits(int size) { // bit length of size, clamped to "any"
        // Negative sizes count as 0; 16 gives 5, and anything at 2^14 or above clamps to 15.
        return Math.min(32 - Integer.numberOfLeadingZeros(Math.max(size, 0)), NIBBLE_MASK);
    }
}
