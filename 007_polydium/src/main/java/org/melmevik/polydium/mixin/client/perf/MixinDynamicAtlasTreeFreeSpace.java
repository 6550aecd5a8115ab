package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.texture.DynamicAtlasTree;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the atlas allocator reject slots that can't possibly fit without descending further.
 * <p>
 * Each region keeps the bit length of its largest free width and height, four bits per axis
 * (15 meaning "at least that large"). A slot whose size is not below {@code 1 << bits} on either
 * axis cannot fit anywhere in the region, so the walk stops there instead of visiting every leaf.
 * <p>
 * Successful insertions run the same recursive placement as vanilla, and the summary is
 * refreshed after construction and after every change on the way back up.
 */
@Mixin(value = DynamicAtlasTree.class, priority = 999)
public abstract class MixinDynamicAtlasTreeFreeSpace {
    @Unique
    private static final int NIBBLE = 4;

    @Unique
    private static final int NIBBLE_MASK = (1 << NIBBLE) - 1;

    @Shadow
    @Final
    private int x;

    @Shadow
    @Final
    private int y;

    @Shadow
    @Final
    private int width;

    @Shadow
    @Final
    private int height;

    @Shadow
    private @Nullable DynamicAtlasTree left;

    @Shadow
    private @Nullable DynamicAtlasTree right;

    @Shadow
    private boolean occupied;

    @Unique
    private byte polydium$freeBits;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$startFree(final int x, final int y, final int width, final int height, final CallbackInfo ci) {
        this.polydium$refresh();
    }

    /**
     * @reason Culls provably-impossible allocation subtrees before descending into either branch.
     */
    @Overwrite
    private @Nullable DynamicAtlasTree insertInner(final int slotWidth, final int slotHeight, final int spacing) {
        final int free = this.polydium$freeBits;
        if (!polydium$fits(slotWidth, free & NIBBLE_MASK) || !polydium$fits(slotHeight, free >>> NIBBLE & NIBBLE_MASK)) {
            return null;
        }

        DynamicAtlasTree inserted;
        if (this.left != null && this.right != null) {
            inserted = polydium$of(this.left).insertInner(slotWidth, slotHeight, spacing);
            if (inserted == null) {
                inserted = polydium$of(this.right).insertInner(slotWidth, slotHeight, spacing);
            }
        } else {
            if (this.occupied || slotWidth > this.width || slotHeight > this.height) {
                return null;
            }

            if (slotWidth == this.width && slotHeight == this.height) {
                this.occupied = true;
                this.polydium$refresh();
                return (DynamicAtlasTree) (Object) this;
            }

            if (this.width - slotWidth > this.height - slotHeight) {
                this.left = new DynamicAtlasTree(this.x, this.y, slotWidth, this.height);
                this.right = new DynamicAtlasTree(this.x + slotWidth + spacing, this.y, this.width - slotWidth - spacing, this.height);
            } else {
                this.left = new DynamicAtlasTree(this.x, this.y, this.width, slotHeight);
                this.right = new DynamicAtlasTree(this.x, this.y + slotHeight + spacing, this.width, this.height - slotHeight - spacing);
            }
            inserted = polydium$of(this.left).insertInner(slotWidth, slotHeight, spacing);
        }

        this.polydium$refresh();
        return inserted;
    }

    @Unique
    private void polydium$refresh() {
        if (this.left != null && this.right != null) {
            final int left = polydium$of(this.left).polydium$freeBits;
            final int right = polydium$of(this.right).polydium$freeBits;
            this.polydium$freeBits = (byte) (Math.max(left & NIBBLE_MASK, right & NIBBLE_MASK)
                | Math.max(left >>> NIBBLE & NIBBLE_MASK, right >>> NIBBLE & NIBBLE_MASK) << NIBBLE);
        } else {
            this.polydium$freeBits = this.occupied ? 0 : (byte) (polydium$bits(this.width) | polydium$bits(this.height) << NIBBLE);
        }
    }

    @Unique
    private static boolean polydium$fits(final int size, final int bits) {
        return bits == NIBBLE_MASK || size < 1 << bits;
    }

    @Unique
    private static int polydium$bits(final int size) {
        return Math.min(32 - Integer.numberOfLeadingZeros(Math.max(size, 0)), NIBBLE_MASK);
    }

    @Unique
    private static MixinDynamicAtlasTreeFreeSpace polydium$of(final DynamicAtlasTree tree) {
        return (MixinDynamicAtlasTreeFreeSpace) (Object) tree;
    }
}
