/*
 * Wraps the model's method_2819 call inside class_922.method_4054 and skips it only when every
 * check holds: the state is a class_9998, the renderer is exactly class_877, the model's
 * method_63512 result is exactly class_630, the stand passes polydium$isBare, and field_4738
 * matches POLYDIUM_VANILLA_LAYERS. In every other case the original call runs with the same model
 * and state.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.class_3887;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_877;
import net.minecraft.class_922;
import net.minecraft.class_970;
import net.minecraft.class_976;
import net.minecraft.class_979;
import net.minecraft.class_989;
import net.minecraft.class_9998;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Skips posing the model of a bare armor stand drawn by the vanilla renderer with its vanilla layers.
@Mixin(class_922.class)
public abstract class MixinBareArmorStand {
    /**
     * Expected layer classes in order; index i is compared to field_4738 entry i by exact class.
     */
    @Unique
    private static final Class<?>[] POLYDIUM_VANILLA_LAYERS = {class_970.class, class_989.class, class_979.class, class_976.class};

    @Shadow
    @Final
    protected List<class_3887<?, ?>> field_4738;

    @WrapOperation(
            method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_583;method_2819(Ljava/lang/Object;)V")
    )
    private void polydium$skipBareArmorStandPose(class_583<?> model, Object state, Operation<Void> original) {
        // The == class checks reject subclasses, so a subclassed renderer or a different root part
        // type falls through to the original call.
        if (state instanceof class_9998 armorStand && ((Object) this).getClass() == class_877.class && model.method_63512().getClass() == class_630.class) {
            // The renderer must still have exactly the vanilla layers, in order.
            if (polydium$isBare(armorStand) && polydium$hasVanillaLayers()) return;
        }
        original.call(model, state);
    }

    @Unique
    private boolean polydium$hasVanillaLayers() {
        // A list with more or fewer than four layers fails here, before get(i) could go out of
        // range.
        if (field_4738.size() != POLYDIUM_VANILLA_LAYERS.length) return false;
        for (int i = 0; i < POLYDIUM_VANILLA_LAYERS.length; i++) {
            if (((Object) field_4738.get(i)).getClass() != POLYDIUM_VANILLA_LAYERS[i]) return false;
        }
        return true;
    }

    @Unique
    private static boolean polydium$isBare(class_9998 armorStand) {
        // Stops at the first field that fails its check, so any field not in its bare state
        // returns false and posing proceeds.
        return armorStand.field_55309.method_7960()
                && armorStand.field_53418.method_7960()
                && armorStand.field_53419.method_7960()
                && armorStand.field_53420.method_7960()
                && armorStand.field_55305.method_65606()
                && armorStand.field_55307.method_65606()
                && armorStand.field_53467.method_65606()
                && armorStand.field_55315 == null;
    }
}
