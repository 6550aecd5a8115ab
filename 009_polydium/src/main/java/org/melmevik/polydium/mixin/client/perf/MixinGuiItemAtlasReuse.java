/*
 * Makes the GUI item atlas of class_11228 evict unused entries instead of resetting wholesale.
 * Just before method_70881 would call the reset method_70896, polydium$reclaimSlots removes
 * entries not referenced this frame, parks their slot objects in polydium$freeSlots and cancels
 * with the atlas size. On a later cache miss in method_71055, polydium$takeFreeSlot hands out a
 * parked slot when a fresh one would not fit and records it in polydium$reusedSlot, which makes
 * polydium$redrawReusedSlot force a draw. A real reset empties the free list.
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

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_11228.class)
public abstract class MixinGuiItemAtlasReuse {
    /**
     * Evicted slot objects, handed out oldest first by poll.
     */
    @Unique private final ArrayDeque<Object> polydium$freeSlots = new ArrayDeque<>();
    /**
     * Set only for the lookup that just reused a slot; cleared at every map lookup and on reset.
     */
    @Unique private Object polydium$reusedSlot;

    @Shadow @Final private Map<Object, Object> field_59913;
    @Shadow private GpuTexture field_59919;
    @Shadow private int field_59922;
    @Shadow private int field_59923;
    @Shadow private int field_59925;

    @Shadow @Final class_11246 field_59914;

    /**
     * Instead of resetting the whole atlas, evict just enough entries not referenced this frame and
     * keep their slots for reuse. If the frame itself needs more slots than the atlas holds, the
     * vanilla reset runs.
     */
    @Inject(
        method = "method_70881",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70896()V", ordinal = 0),
        cancellable = true
    )
    private void polydium$reclaimSlots(final int slotSize, final CallbackInfoReturnable<Integer> cir) {
        final Set<Object> frame = field_59914.method_71078();
        final int atlasSize = field_59919.getWidth(0);
        final int perRow = atlasSize / slotSize;
        // Capacity is perRow squared: atlas 512 with slot 32 gives 16 per row, 256 slots. If this
        // frame alone needs more, the method returns and the vanilla reset follows.
        if (frame.size() > perRow * perRow) return;
        int needed = field_59913.size();
        for (final Object key : frame) {
            if (!field_59913.containsKey(key)) needed++;
        }
        // needed counts current entries plus frame keys not yet cached; with 250 entries and 10
        // new keys, evict is 4. Because the frame fits the capacity, entries outside the frame
        // always number at least evict.
        int evict = needed - perRow * perRow;
        final Iterator<Map.Entry<Object, Object>> entries = field_59913.entrySet().iterator();
        while (evict > 0 && entries.hasNext()) {
            final Map.Entry<Object, Object> entry = entries.next();
            if (!frame.contains(entry.getKey())) {
                polydium$freeSlots.add(entry.getValue());
                entries.remove();
                evict--;
            }
        }
        // Setting a return value cancels method_70881 before the reset call, so the reset is
        // skipped and the remaining entries stay.
        cir.setReturnValue(atlasSize);
    }

    /** The atlas is being reset; previously freed slots are no longer valid. */
    @Inject(method = "method_70896", at = @At("HEAD"))
    private void polydium$dropFreeSlots(final CallbackInfo ci) {
        polydium$freeSlots.clear();
        polydium$reusedSlot = null;
    }

    /** On a cache miss, hand out a freed slot once the atlas has no room left for a new one. */
    @ModifyExpressionValue(
        method = "method_71055",
        at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;")
    )
    private Object polydium$takeFreeSlot(final Object position, @Local(argsOnly = true, ordinal = 0) final int slotSize,
                                         @Local(argsOnly = true, ordinal = 1) final int atlasSize,
                                         @Local(argsOnly = true) final class_11245 item) {
        polydium$reusedSlot = null;
        // Cache hits and an empty free list keep the vanilla path.
        if (position != null || polydium$freeSlots.isEmpty()) return position;
        int rowEnd = field_59922 + slotSize;
        // If field_59922 plus one slot passes the atlas edge, the test takes field_59923 plus two
        // slots, else plus one: atlas 512, slot 32 and field_59922 496 give 528, so field_59923 +
        // 64 is used. A result within the atlas returns the null lookup and lets a fresh slot be
        // allocated.
        rowEnd = rowEnd > atlasSize ? field_59923 + 2 * slotSize : field_59923 + slotSize;
        if (rowEnd <= atlasSize) return position;
        Object slot = polydium$freeSlots.poll();
        ((GuiAtlasPositionAccessor) slot).polydium$setLastAnimatedOnFrame(field_59925 - 1);
        // Registered under the item's key before returning, so later lookups for that item hit
        // this slot.
        field_59913.put(item.method_72121().method_72239(), slot);
        polydium$reusedSlot = slot;
        return slot;
    }
    /** A reused slot always has to be redrawn. */
    @WrapOperation(
        method = "method_71055",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11540;method_70948()Z")
    )
    private boolean polydium$redrawReusedSlot(final class_11540 state, final Operation<Boolean> original) {
        // A reused slot counts as needing a draw even when the original check says no.
        return polydium$reusedSlot != null || original.call(state);
    }
}
