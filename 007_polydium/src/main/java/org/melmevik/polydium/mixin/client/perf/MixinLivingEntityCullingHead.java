/*
 * Gives each LivingEntity a culling-head item stack field, read and written through the
 * CullingHead interface. At the end of construction the entity registers itself with its
 * equipment, but only when three things hold. The equipment is exactly EntityEquipment or
 * PlayerEquipment, that object implements CullingHead.Tracker, and PLAIN_HEAD_SLOT is true for the
 * entity's runtime class.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerEquipment;
import net.minecraft.world.item.ItemStack;

import org.melmevik.polydium.client.perf.CullingHead;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityCullingHead implements CullingHead {
    @Shadow @Final protected EntityEquipment equipment;

    /**
     * Null until polydium$setCullingHead is called; this mixin never fills it itself.
     */
    @Unique private ItemStack polydium$cullingHead;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$trackEquipment(CallbackInfo ci) {
        // Only vanilla equipment classes on entities with a plain head slot are tracked.
        Class<?> equipmentClass = equipment.getClass();
        // getClass() is the runtime subclass here, such as a specific mob type, so PLAIN_HEAD_SLOT
        // is consulted per concrete entity class rather than for LivingEntity.
        if ((equipmentClass == EntityEquipment.class || equipmentClass == PlayerEquipment.class)
            && equipment instanceof CullingHead.Tracker tracker
            && CullingHead.PLAIN_HEAD_SLOT.get(getClass())
        ) {
            tracker.polydium$trackFor(this);
        }
    }

    @Override
    public ItemStack polydium$getCullingHead() {
        return polydium$cullingHead;
    }

    @Override
    public void polydium$setCullingHead(ItemStack head) {
        polydium$cullingHead = head;
    }
}
