/*
 * Keeps the atlas texture instead of letting it be rebuilt, by reclaiming slots from keys the
 * current frame no longer submits and handing them to that frame's new keys. polydium$reclaimSlots
 * runs inside method_70881 before its first method_70896 call. It frees the slots the frame needs
 * from field_59913 into a queue for that texture, then cancels with the current width. In
 * method_71055, a map miss takes a queued slot only once fresh space runs out, and the redraw
 * check is forced for reused or GuiItemBake-flagged slots. polydium$reusedSlot and
 * polydium$redrawBaked carry state from the lookup to that check within one call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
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

@Mixin(class_11228.class)
public abstract class MixinGuiItemAtlasReuse {

    @Shadow
    @Final
    private Map<Object, Object> field_59913;

    @Shadow
    private GpuTexture field_59919;

    @Shadow
    private int field_59922;

    @Shadow
    private int field_59923;

    /**
     * Current frame counter; a reclaimed slot is stamped one below it.
     */
    @Shadow
    private int field_59925;

    @Shadow
    @Final
    class_11246 field_59914;

    /**
     * Slots reclaimed from keys the current frame no longer submits, reused by that frame's new items in order.
     */
    @Unique
    private final Map<GpuTexture, ArrayDeque<Object>> polydium$freeSlots = new IdentityHashMap<>();

    /**
     * The slot a key whose old slot was reclaimed has just been re-placed into, or null.
     */
    @Unique
    private Object polydium$reusedSlot;

    /**
     * Whether {@link GuiItemBake} asks the current blit's slot to be redrawn.
     */
    @Unique
    private boolean polydium$redrawBaked;

    /**
     * Always cancels method_70881 before method_70896 is reached, unless the frame alone is larger
     * than the atlas.
     */
    @Inject(
        method = "method_70881",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11228;method_70896()V",
            ordinal = 0
        ),
        cancellable = true
    )
    private void polydium$reclaimSlots(int slotSize, CallbackInfoReturnable<Integer> cir) {
        Set<Object> frame = this.field_59914.method_71078();
        int atlasSize = this.field_59919.getWidth(0);
        int perRow = atlasSize / slotSize;
        // Capacity assumes a square atlas: width 512 with 16-pixel slots gives 32 per row and 1024
        // slots.
        int capacity = perRow * perRow;
        if (frame.size() > capacity) {
            return; // this frame alone overflows the atlas, so vanilla handles it
        }

        // Counts every key already holding a slot plus every frame key without one: 1000 mapped
        // plus 40 new is 1040, so with 1024 slots evict is 16.
        int needed = this.field_59913.size();
        for (Object key : frame) {
            if (!this.field_59913.containsKey(key)) {
                needed++;
            }
        }

        int evict = needed - capacity;
        if (evict > 0) {
            // Keyed by texture identity, so slots freed from one atlas texture are never handed
            // out for another.
            ArrayDeque<Object> free = this.polydium$freeSlots.computeIfAbsent(this.field_59919, t -> new ArrayDeque<>());
            // Entries not in the frame number mapped minus mapped frame keys, and evict is mapped
            // plus new frame keys minus capacity. Their difference is capacity minus frame size,
            // which the early return keeps at zero or more, so the loop always frees exactly evict
            // slots.
            Iterator<Map.Entry<Object, Object>> it = this.field_59913.entrySet().iterator();
            while (evict > 0 && it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                // A key the frame submits keeps its slot.
                if (!frame.contains(entry.getKey())) {
                    free.add(entry.getValue());
                    // Removing through the iterator keeps iteration valid; the freed key misses on
                    // its next lookup and gets a slot again.
                    it.remove();
                    evict--;
                }
            }
        }
        // Report the current atlas size so the atlas is kept.
        cir.setReturnValue(atlasSize);
    }

    @Inject(method = "method_70896", at = @At("HEAD"))
    private void polydium$dropFreeSlots(CallbackInfo ci) {
        // Runs whenever method_70896 does run; queued slots belong to the outgoing texture, so
        // they are dropped along with the reuse marker.
        this.polydium$freeSlots.remove(this.field_59919);
        this.polydium$reusedSlot = null;
    }

    @ModifyExpressionValue(
        method = "method_71055",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"
        )
    )
    private Object polydium$takeFreeSlot(Object position, @Local(argsOnly = true, ordinal = 0) int slotSize, @Local(argsOnly = true, ordinal = 1) int atlasSize, @Local(argsOnly = true) class_11245 item) {
        // Reset on every lookup so a reuse from an earlier item never forces this item's redraw.
        this.polydium$reusedSlot = null;
        // A hit keeps its position; a miss tries a queued slot, and a null result lets the target
        // allocate as usual.
        Object slot = position == null ? this.polydium$reuseSlot(slotSize, atlasSize, item) : position;
        // Computed for whatever slot resolved, null included, and read later by
        // polydium$redrawReusedSlot.
        this.polydium$redrawBaked = GuiItemBake.redraw(item.method_72121(), slot);
        return slot;
    }

    @Unique
    private Object polydium$reuseSlot(int slotSize, int atlasSize, class_11245 item) {
        ArrayDeque<Object> free = this.polydium$freeSlots.get(this.field_59919);
        if (free == null || free.isEmpty()) {
            return null;
        }

        // Reclaim only when vanilla's next bump step would run past the atlas.
        int rowEnd = this.field_59922 + slotSize > atlasSize ? this.field_59923 + 2 * slotSize : this.field_59923 + slotSize;
        if (rowEnd <= atlasSize) {
            return null;
        }

        // The queue is non-empty here, so poll never returns null.
        Object slot = free.poll();
        // Mark the reclaimed slot as not animated on the current frame.
        ((GuiAtlasPositionAccessor) slot).polydium$setLastAnimatedOnFrame(this.field_59925 - 1);
        this.field_59913.put(item.method_72121().method_72239(), slot);
        // Makes polydium$redrawReusedSlot force the redraw check for this item.
        this.polydium$reusedSlot = slot;
        // A reclaimed slot holds an old item, so it is always redrawn.
        return slot;
    }

    @WrapOperation(
        method = "method_71055",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11540;method_70948()Z"
        )
    )
    private boolean polydium$redrawReusedSlot(class_11540 state, Operation<Boolean> original) {
        // The original check runs only when neither flag is set.
        return this.polydium$reusedSlot != null || this.polydium$redrawBaked || original.call(state);
    }

    /**
     * Stamps every slot put into the map, whether fresh from the bump allocator or just reclaimed.
     */
    @ModifyArg(
        method = "method_71055",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
        ),
        index = 1
    )
    private Object polydium$stampNewSlot(Object slot, @Local(argsOnly = true) class_11245 item) {
        // Whatever GuiItemBake.stampNewSlot returns is what the map stores.
        return GuiItemBake.stampNewSlot(slot, item.method_72121());
    }
}
