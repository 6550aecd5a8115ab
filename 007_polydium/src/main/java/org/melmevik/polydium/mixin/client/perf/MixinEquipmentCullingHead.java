/*
 * Lets an EntityEquipment push its head-slot stack to one CullingHead owner. polydium$trackFor
 * binds the owner and reports the current head straight away. After setAll and clear finish, and
 * after set on the head slot, the head is reported again. The reported stack is the head item only
 * when it is a dragon head or already empty; any other item is reported as ItemStack.EMPTY.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.EnumMap;

import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.melmevik.polydium.client.perf.CullingHead;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports a dragon head in the head slot to {@link CullingHead}, and an empty stack for anything else. */
@Mixin(EntityEquipment.class)
public abstract class MixinEquipmentCullingHead implements CullingHead.Tracker {

    @Shadow @Final private EnumMap<EquipmentSlot, ItemStack> items;

    @Unique private CullingHead polydium$owner;

    @Override
    public void polydium$trackFor(final CullingHead owner) {
        // The first owner wins. Later calls are ignored, so only that first owner ever receives
        // updates.
        if (this.polydium$owner != null) return;
        this.polydium$owner = owner;
        this.polydium$updateCullingHead();
    }

    @Inject(method = {"setAll", "clear"}, at = @At("RETURN"))
    private void polydium$trackCullingHead(CallbackInfo ci) {
        this.polydium$updateCullingHead();
    }

    @Inject(method = "set", at = @At("RETURN"))
    private void polydium$trackSetCullingHead(final EquipmentSlot slot, final ItemStack itemStack, final CallbackInfoReturnable<ItemStack> cir) {
        // A set on another slot cannot change the head stack, so it skips the update.
        if (slot == EquipmentSlot.HEAD) this.polydium$updateCullingHead();
    }

    @Unique
    private void polydium$updateCullingHead() {
        // Changes made before an owner is bound are not reported. The update inside
        // polydium$trackFor reports the head as it stands at binding time.
        if (this.polydium$owner == null) return;
        // A missing HEAD entry in the map counts as an empty stack.
        final ItemStack head = this.items.getOrDefault(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.polydium$owner.polydium$setCullingHead((!head.isEmpty() && !head.is(Items.DRAGON_HEAD)) ? ItemStack.EMPTY : head);
    }
}
