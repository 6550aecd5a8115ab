/*
 * Keeps an owning entity's culling head in step with the field_6169 slot of this equipment map.
 * Nothing is pushed until polydium$trackFor has been called. From then on, each hooked method and
 * each set on that slot recomputes the value and hands it to the owner.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.EnumMap;

import net.minecraft.class_10630;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.melmevik.polydium.client.perf.CullingHead;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** See {@link CullingHead}. */
@Mixin(class_10630.class)
public abstract class MixinEquipmentCullingHead implements CullingHead.Tracker {
    @Shadow
    @Final
    private EnumMap<class_1304, class_1799> field_55944;
    /**
     * Set only once: later trackFor calls are ignored, so one equipment object reports to a single
     * owner.
     */
    @Unique
    private CullingHead polydium$owner;

    @Override
    public void polydium$trackFor(CullingHead owner) {
        if (polydium$owner != null) {
            return;
        }
        polydium$owner = owner;
        // Pushes the current head at once, so the owner holds a value before any later change
        // happens.
        polydium$updateCullingHead();
    }

    /**
     * Both listed methods can alter the map without going through method_66660, so the head is
     * recomputed after each.
     */
    @Inject(method = {"method_67513", "method_67515"}, at = @At("RETURN"))
    private void polydium$trackCullingHead(CallbackInfo ci) {
        polydium$updateCullingHead();
    }

    @Inject(method = "method_66660", at = @At("RETURN"))
    private void polydium$trackSetCullingHead(class_1304 slot, class_1799 stack, CallbackInfoReturnable<class_1799> cir) {
        // A change to any other slot cannot alter the head, so it is skipped.
        if (slot == class_1304.field_6169) {
            polydium$updateCullingHead();
        }
    }

    @Unique
    private void polydium$updateCullingHead() {
        if (polydium$owner == null) {
            return;
        }
        class_1799 head = field_55944.getOrDefault(class_1304.field_6169, class_1799.field_8037);
        // A non-empty stack other than class_1802.field_8712 is replaced by the empty stack. An
        // empty head, or that item, is passed through as it is.
        polydium$owner.polydium$setCullingHead(!head.method_7960() && !head.method_31574(class_1802.field_8712)
            ? class_1799.field_8037 : head);
    }
}
