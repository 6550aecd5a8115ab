/*
 * Wraps the m_24884718 call inside m_15238577. When f_50876584 is true, a C_74425583 that passes
 * polydium$canSkip gets the reduced update of polydium$culledTick instead of the full call.
 * polydium$canSkip reads the frame stamp set by ArgentumWorldRendererMixin, so entities stamped in
 * the current frame always take the original path. The reduced update only copies current values
 * into the previous ones, counts f_51635995 down and steps the interpolation.
 */
package org.melmevik.polydium.mixin.tick;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_43112843;
import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_74425583;
import net.minecraft.unmapped.C_80160488;

import org.melmevik.polydium.client.TickCulling;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// living entities that weren't rendered in the current frame skip their full tick when:
// 1. they have neither of the two tracked entity references set
// 2. they aren't one of the excluded types
// 3. their health is above zero
// 4. they're at least 6 blocks from the camera
// only the previous-tick state and the position interpolation are advanced for them.

@Mixin(C_64041439.class)
public abstract class WorldMixin {
    /**
     * Kept squared so it compares directly with the value of m_10588239; 36.0 stands for 6 blocks.
     */
    @Unique private static final double ALWAYS_TICK_DISTANCE_SQ = 6.0D * 6.0D;

    @Shadow @Final
    public boolean f_50876584;

    @WrapOperation(
            method = "m_15238577(Lnet/minecraft/unmapped/C_42232651;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_42232651;m_24884718()V"
            )
    )
    private void polydium$skipCulledTick(C_42232651 entity, Operation<Void> original) {
        // When f_50876584 is false, or the entity is not a C_74425583, the original call always
        // runs.
        if (this.f_50876584 && entity instanceof C_74425583 living && polydium$canSkip(living)) {
            polydium$culledTick(living);
        } else {
            original.call(entity);
        }
    }

    @Unique
    private static boolean polydium$canSkip(C_74425583 entity) {
        // Each check returns false to keep the full tick; the camera lookup and distance come
        // last.
        if (((TickCulling.Rendered) entity).polydium$wasRendered()) return false;
        if (entity.f_31600557 != null || entity.f_03824457 != null) return false;
        if (entity instanceof C_80160488) return false;
        if (entity instanceof C_40996800 || entity instanceof C_43112843) return false;
        if (entity.m_09697920() <= 0.0F) return false;
        Minecraft mc = Minecraft.m_20213497();
        C_42232651 camera = mc.m_67314413();
        // A null camera, or the entity being the camera itself, keeps the full tick.
        return camera != null && entity != camera && entity.m_10588239(camera) >= ALWAYS_TICK_DISTANCE_SQ;
    }

    // copies the current state into the previous-tick fields and steps the position interpolation
    @Unique
    private static void polydium$culledTick(C_74425583 entity) {
        entity.f_47980428 = entity.f_37851489;
        entity.f_59999765 = entity.f_78826675;
        entity.f_90348373 = entity.f_31030949;
        entity.f_88346412 = entity.f_97691941;
        entity.f_67244135 = entity.f_19026405;
        entity.f_13958226 = entity.f_66910494;
        entity.f_47083104 = entity.f_18020014;
        entity.f_86368643 = entity.f_48153616;
        entity.f_14416847 = entity.f_21972499;
        entity.f_28781883 = entity.f_50412996;
        // The counter stops at zero instead of going negative.
        if (entity.f_51635995 > 0) {
            entity.f_51635995--;
        }
        if (entity.f_30673679 > 0) {
            // Each step moves 1/n of the remaining distance toward f_50328601, f_76898687 and
            // f_20716028, where n is f_30673679. Example: from x 0 toward 9 with n = 3, x goes to
            // 3, then with n = 2 to 6, then with n = 1 to 9, reaching the target exactly as n
            // reaches 0.
            double nx = entity.f_78826675 + (entity.f_50328601 - entity.f_78826675) / entity.f_30673679;
            double ny = entity.f_31030949 + (entity.f_76898687 - entity.f_31030949) / entity.f_30673679;
            double nz = entity.f_97691941 + (entity.f_20716028 - entity.f_97691941) / entity.f_30673679;
            // The angle gap passes through C_45510667.m_26112402 before it is divided by n, and
            // the sum is taken modulo 360.
            entity.f_80130373 = (float)((double)entity.f_80130373 + C_45510667.m_26112402(entity.f_78195516 - (double)entity.f_80130373) / (double)entity.f_30673679) % 360.0F;
            entity.f_03549461 = (float)((double)entity.f_03549461 + (entity.f_88095020 - (double)entity.f_03549461) / (double)entity.f_30673679) % 360.0F;
            // The decrement comes after all five values have used the old count, and m_70517412
            // then applies the new position.
            entity.f_30673679--;
            entity.m_70517412(nx, ny, nz);
        }
    }
}
