/*
 * Keeps the GUI item atlas from being reset when it runs out of room. Instead, slots of items not
 * drawn this frame are handed to new items. Before a reset, entries absent from this frame's set
 * are moved into a free pool. The allocator takes from that pool only once fresh space is
 * exhausted. A taken slot is forced to redraw. A real reset empties the pool, because those slots
 * belong to the old atlas.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11228;
import net.minecraft.class_11245;
import net.minecraft.class_11246;
import net.minecraft.class_11540;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Recycles item atlas slots of entries not used this frame, so new items can take them
 * instead of overflowing the atlas.
 */
@Mixin(class_11228.class)
public abstract class MixinGuiItemAtlasReuse {

    @Shadow @Final private Map<Object, Object> field_59913;
    @Shadow private GpuTexture field_59919;
    @Shadow private int field_59922;
    @Shadow private int field_59923;
    @Shadow private int field_59925;
    @Shadow @Final class_11246 field_59914;

    /**
     * Slots removed from field_59913 but still inside the current texture. They stay valid only
     * until method_70896 runs.
     */
    @Unique private final ArrayDeque<Object> polydium$freeSlots = new ArrayDeque<>();
    /**
     * The slot handed out during the current method_71055 call, or null when the item kept or
     * freshly received one.
     */
    @Unique private Object polydium$reusedSlot;
    /**
     * GuiItemBake's redraw answer for the current item, used by the wrapped animation check.
     */
    @Unique private boolean polydium$redrawBaked;

    /**
     * When this frame's entries fit in the current atlas, moves enough entries unused this
     * frame into the free pool and keeps the atlas instead of resetting it. Otherwise the
     * original reset runs.
     */
    @Inject(method = "method_70881", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70896()V", ordinal = 0), cancellable = true)
    private void polydium$reclaimSlots(int slotSize, CallbackInfoReturnable<Integer> cir) {
        Set<Object> frame = field_59914.method_71078();
        int atlasSize = field_59919.getWidth(0);
        // Capacity is a square grid. A 512-pixel atlas with 32-pixel slots holds 16 per row, so
        // 256 slots.
        int perRow = atlasSize / slotSize;
        int capacity = perRow * perRow;
        // More distinct items this frame than the atlas can ever hold, so the original reset or
        // growth must run.
        if (frame.size() > capacity) {
            return;
        }
        // Counts every stored entry plus this frame's items that have no entry yet.
        int needed = field_59913.size();
        for (Object key : frame) {
            if (!field_59913.containsKey(key)) {
                needed++;
            }
        }
        // For example, 250 stored entries and 10 new items against a capacity of 256 give 4 to
        // evict. The loop always finds enough: needed minus capacity never exceeds the number of
        // stored entries outside the frame, because the frame itself fits.
        int evict = needed - capacity;
        Iterator<Map.Entry<Object, Object>> entries = field_59913.entrySet().iterator();
        while (evict > 0 && entries.hasNext()) {
            Map.Entry<Object, Object> entry = entries.next();
            if (!frame.contains(entry.getKey())) {
                polydium$freeSlots.add(entry.getValue());
                entries.remove();
                evict--;
            }
        }
        // Cancels even when nothing was evicted, returning the current width so the atlas is kept.
        cir.setReturnValue(atlasSize);
    }

    @Inject(method = "method_70896", at = @At("HEAD"))
    private void polydium$dropFreeSlots(CallbackInfo ci) {
        polydium$freeSlots.clear();
        polydium$reusedSlot = null;
    }

    /**
     * Gives a recycled slot to an item that has none, but only when the allocator has no
     * room left in the atlas.
     */
    @ModifyExpressionValue(method = "method_71055", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$takeFreeSlot(Object position, @Local(argsOnly = true, ordinal = 0) int slotSize, @Local(argsOnly = true, ordinal = 1) int atlasSize, @Local(argsOnly = true) class_11245 item) {
        // Cleared on every lookup so an earlier item's reuse cannot force this item to redraw.
        polydium$reusedSlot = null;
        Object slot = position == null ? polydium$reuseSlot(slotSize, atlasSize, item) : position;
        // Receives null when neither a stored nor a recycled slot exists.
        polydium$redrawBaked = GuiItemBake.redraw(item.method_72121(), slot);
        return slot;
    }

    @Unique
    private Object polydium$reuseSlot(int slotSize, int atlasSize, class_11245 item) {
        if (polydium$freeSlots.isEmpty()) {
            return null;
        }
        // If the next slot no longer fits in the current row, it would start a new row one slot
        // lower. At y 480 in a 512 atlas with 32-pixel slots, x 480 gives 512, which still fits,
        // while x 512 gives 544, which does not.
        int rowEnd = field_59922 + slotSize > atlasSize ? field_59923 + 2 * slotSize : field_59923 + slotSize;
        // Fresh space remains, so the normal allocator places the item and the pool is left for
        // later.
        if (rowEnd <= atlasSize) {
            return null;
        }
        Object slot = polydium$freeSlots.poll();
        ((GuiAtlasPositionAccessor) slot).polydium$setLastAnimatedOnFrame(field_59925 - 1);
        // Registers the recycled slot under the item's key directly. Returning a non-null value
        // skips the original allocation path.
        field_59913.put(item.method_72121().method_72239(), slot);
        polydium$reusedSlot = slot;
        return slot;
    }

    /**
     * A reused slot keeps its position but now belongs to another item, so it has to be
     * redrawn even when the new model is static.
     */
    @WrapOperation(method = "method_71055", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11540;method_70948()Z"))
    private boolean polydium$redrawReusedSlot(class_11540 state, Operation<Boolean> original) {
        // Checks the reused slot first, so the original animation test runs only when neither
        // forced-redraw condition holds.
        return polydium$reusedSlot != null || polydium$redrawBaked || original.call(state);
    }

    /**
     * Lets GuiItemBake stamp each slot stored for an item with that item's state.
     */
    @ModifyArg(method = "method_71055", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), index = 1)
    private Object polydium$stampNewSlot(Object slot, @Local(argsOnly = true) class_11245 item) {
        // Replaces the value of each put in method_71055 with whatever GuiItemBake.stampNewSlot
        // returns for the slot and the item's state.
        return GuiItemBake.stampNewSlot(slot, item.method_72121());
    }
}
