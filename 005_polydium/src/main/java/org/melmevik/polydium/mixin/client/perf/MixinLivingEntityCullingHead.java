/*
 * Gives each class_1309 a slot for its culling head. At construction, the entity registers itself
 * with its equipment object, which then keeps that slot updated. Registration needs three things:
 * the equipment's class is exactly class_10630 or class_10759, it implements CullingHead.Tracker,
 * and CullingHead.PLAIN_HEAD_SLOT is true for this entity's runtime class.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10630;
import net.minecraft.class_10759;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.melmevik.polydium.client.perf.CullingHead;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** See {@link CullingHead}. */
@Mixin(class_1309.class)
public abstract class MixinLivingEntityCullingHead implements CullingHead {
    @Shadow
    @Final
    protected class_10630 field_56535;
    /**
     * Stays null for an entity that was never registered, and the renderer then reads the real
     * head slot.
     */
    @Unique
    private class_1799 polydium$cullingHead;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$trackEquipment(CallbackInfo ci) {
        // track only the exact equipment types whose methods are hooked
        Class<?> type = ((Object) field_56535).getClass();
        // A subclass of either type fails this test even though it would pass the instanceof check
        // that follows.
        if ((type == class_10630.class || type == class_10759.class)
            && field_56535 instanceof CullingHead.Tracker tracker
            && CullingHead.PLAIN_HEAD_SLOT.get(getClass())) {
            tracker.polydium$trackFor(this);
        }
    }

    @Override
    public class_1799 polydium$getCullingHead() {
        return polydium$cullingHead;
    }

    @Override
    public void polydium$setCullingHead(class_1799 stack) {
        polydium$cullingHead = stack;
    }
}
