package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.font.GlyphBitmap;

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
 * Caches, per {@code FontTexture} node, the largest free width and height bit-length found in its
 * subtree (one nibble each, {@code 15} meaning "any size"), refreshed after construction and after
 * every insert.
 */
@Mixin(targets = "net.minecraft.client.gui.font.FontTexture$Node", priority = 999)
public abstract class MixinFontTextureNodeFreeSpace {
    @Unique private static final int NIBBLE = 4;
    @Unique private static final int NIBBLE_MASK = 0xF;

    @Shadow @Final private int width;
    @Shadow @Final private int height;
    @Shadow private boolean occupied;

    @Unique private MixinFontTextureNodeFreeSpace polydium$left;
    @Unique private MixinFontTextureNodeFreeSpace polydium$right;

    @Unique private byte polydium$freeBits;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$startFree(final int x, final int y, final int width, final int height, final CallbackInfo ci) {
        this.polydium$refresh();
    }

    /**
     * Returns {@code null} early when no free region in this subtree can hold the glyph. The cached
     * bits are an upper bound, so a glyph that passes here may still end with the normal walk
     * returning {@code null}.
     */
    @Inject(method = "insert", at = @At("HEAD"), cancellable = true)
    private void polydium$skipFull(final GlyphBitmap glyph, final CallbackInfoReturnable<Object> cir) {
        int freeBits = this.polydium$freeBits;
        if (!polydium$fits(glyph.getPixelWidth(), freeBits & NIBBLE_MASK) || !polydium$fits(glyph.getPixelHeight(), freeBits >>> NIBBLE & NIBBLE_MASK)) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "insert", at = @At("RETURN"))
    private void polydium$refreshAfterInsert(final GlyphBitmap glyph, final CallbackInfoReturnable<Object> cir) {
        this.polydium$refresh();
    }

    /**
     * Mirrors the child references as they are written, so the refresh can read the children's
     * cached bits.
     */
    @WrapOperation(method = "insert", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/font/FontTexture$Node;left:Lnet/minecraft/client/gui/font/FontTexture$Node;", opcode = Opcodes.PUTFIELD))
    private void polydium$trackLeft(final MixinFontTextureNodeFreeSpace self, final MixinFontTextureNodeFreeSpace value, final Operation<Void> original) {
        original.call(self, value);
        self.polydium$left = value;
    }

    @WrapOperation(method = "insert", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/font/FontTexture$Node;right:Lnet/minecraft/client/gui/font/FontTexture$Node;", opcode = Opcodes.PUTFIELD))
    private void polydium$trackRight(final MixinFontTextureNodeFreeSpace self, final MixinFontTextureNodeFreeSpace value, final Operation<Void> original) {
        original.call(self, value);
        self.polydium$right = value;
    }

    @Unique
    private void polydium$refresh() {
        if (this.polydium$left != null && this.polydium$right != null) {
            int leftBits = this.polydium$left.polydium$freeBits;
            int rightBits = this.polydium$right.polydium$freeBits;
            this.polydium$freeBits = (byte) (
                Math.max(leftBits & NIBBLE_MASK, rightBits & NIBBLE_MASK)
                    | (Math.max(leftBits >>> NIBBLE & NIBBLE_MASK, rightBits >>> NIBBLE & NIBBLE_MASK) << NIBBLE)
            );
            return;
        }

        this.polydium$freeBits = (byte) (this.occupied ? 0 : polydium$bits(this.width) | (polydium$bits(this.height) << NIBBLE));
    }

    @Unique
    private static boolean polydium$fits(final int size, final int bits) {
        return bits == NIBBLE_MASK || size < 1 << bits;
    }

    @Unique
    private static int polydium$bits(final int size) {
        return Math.min(32 - Integer.numberOfLeadingZeros(Math.max(size, 0)), NIBBLE_MASK);
    }
}
