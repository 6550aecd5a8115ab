/*
 * Turns glint and animated-sprite requests in class_10430.method_65584 into bake bits on the
 * output class_10444 rather than method_70947 calls. Bit 2 records a baked glint along with the
 * sprite from field_56961.comp_3767(). Bit 1 replaces the second method_70947 call outright.
 * polydium$foil skips the first method_70947 call while bit 2 is set.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_10444;
import net.minecraft.class_10809;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = "net/minecraft/class_10430")
public class MixinGuiItemBakeModel {

    @Shadow
    @Final
    private class_10809 field_56961;

    @ModifyArg(
        method = "method_65584",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_10444$class_10446;method_65615(Lnet/minecraft/class_10444$class_10445;)V"
        )
    )
    private class_10444.class_10445 polydium$bakeFoil(class_10444.class_10445 type, @Local(argsOnly = true) class_10444 output) {
        GuiItemBake.Access access = (GuiItemBake.Access) output;
        // Bit 2 is the glint bit that polydium$foil also tests.
        boolean overlaid = (access.polydium$baked() & 2) != 0;
        // Bakes only a glint type while field_56961.comp_3766() is false; a state already holding
        // bit 2 keeps its sprite.
        if (GuiItemBake.glint(type) && !this.field_56961.comp_3766()) {
            if (!overlaid) {
                access.polydium$setGlintSprite(this.field_56961.comp_3767());
                access.polydium$bake(2);
            }
            return type;
        }
        // polydium$foil blocks the first method_70947 call while bit 2 stays set, so a baked state
        // whose type no longer qualifies gets the call made directly.
        if (overlaid) {
            output.method_70947();
        }
        return type;
    }

    @WrapWithCondition(
        method = "method_65584",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_10444;method_70947()V",
            ordinal = 0
        )
    )
    private boolean polydium$foil(class_10444 output) {
        // Lets the first call through only when no glint is baked.
        return (((GuiItemBake.Access) output).polydium$baked() & 2) == 0;
    }

    /**
     * Marks the state as baked for its animated sprite instead of making the vanilla call.
     */
    @WrapWithCondition(
        method = "method_65584",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_10444;method_70947()V",
            ordinal = 1
        )
    )
    private boolean polydium$animatedSprite(class_10444 output) {
        ((GuiItemBake.Access) output).polydium$bake(1);
        return false;
    }
}
