/*
 * Intercepts m_91367739 for entities that pass five checks. It cancels the normal body and runs a
 * fixed sequence of C_37925375 calls, then m_57999929 at the same position. Every other entity
 * renders as before.
 */
package org.melmevik.polydium.mixin.hologram;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_27290461;
import net.minecraft.unmapped.C_32974152;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_71252617;
import net.minecraft.unmapped.C_74425583;
import net.minecraft.unmapped.C_88708284;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_71252617.class)
public abstract class LivingEntityRendererMixin {
    @Shadow protected boolean f_44076704;

    @Shadow
    public abstract void m_57999929(C_74425583 livingEntity, double x, double y, double z);

    @Inject(method = "m_91367739(Lnet/minecraft/unmapped/C_74425583;DDDFF)V", at = @At("HEAD"), cancellable = true)
    private void polydium$renderHologram(C_74425583 entity, double x, double y, double z, float yaw, float tickDelta, CallbackInfo ci) {
        // The (Object) cast lets instanceof compile even though C_74425583 is not declared to
        // relate to C_32974152. The getClass() comparison matches C_27290461 exactly, so
        // subclasses keep the normal path. The && chain short-circuits, so the equipment array is
        // fetched only after the earlier checks pass.
        if (!this.f_44076704 && (Object) entity instanceof C_32974152 && ((Object) this).getClass() == C_27290461.class && entity.m_92789396(Minecraft.m_20213497().f_28396371) && polydium$isEmpty(entity.m_37114138())) {
            ci.cancel();
            C_37925375.m_65692258();
            C_37925375.m_94091499(true);
            C_37925375.m_79158255(C_16155876.f_37399854);
            C_37925375.m_33736929();
            C_37925375.m_79158255(C_16155876.f_46745136);
            C_37925375.m_15324905();
            // Gets the coordinates m_91367739 received; yaw and tickDelta are dropped.
            this.m_57999929(entity, x, y, z);
        }
    }

    @Unique
    private static boolean polydium$isEmpty(C_88708284[] equipment) {
        // Returns false at the first non-null slot. An empty array or one of all nulls gives true,
        // and a null array would throw in the for-each.
        for (C_88708284 stack : equipment) if (stack != null) return false;
        return true;
    }
}
