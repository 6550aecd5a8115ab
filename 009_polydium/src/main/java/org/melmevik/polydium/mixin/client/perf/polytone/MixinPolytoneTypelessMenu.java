/*
 * Intercepts the menu-type lookup in three of Polytone's modifier methods and answers null for two
 * exact menu classes, passing every other menu to the real lookup. Because of @Pseudo and require
 * = 0, the mixin applies without error when Polytone or any of the listed methods is absent, and
 * the wrap then simply has no effect.
 */
package org.melmevik.polydium.mixin.client.perf.polytone;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1703;
import net.minecraft.class_1723;
import net.minecraft.class_3917;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Polytone's modifier manager looks up modifiers by menu type via {@code menu.method_17358()}. The player inventory
 * menu and the creative item picker menu have no menu type, so for those a {@code null} type is returned instead of
 * calling the original method.
 */
@Pseudo
@Mixin(targets = "net/mehvahdjukaar/polytone/content/slotify/GuiModifierManager", remap = false)
public abstract class MixinPolytoneTypelessMenu {
    @WrapOperation(
            method = {
                    "getSlotModifiers(Lnet/minecraft/class_1703;Lnet/minecraft/class_1735;)Ljava/util/Collection;",
                    "getSlotModifiers(Lnet/minecraft/class_465;Lnet/minecraft/class_1735;)Ljava/util/Collection;",
                    "getScreenModifier(Lnet/minecraft/class_465;)Lnet/mehvahdjukaar/polytone/content/slotify/ScreenModifier;"
            },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1703;method_17358()Lnet/minecraft/class_3917;", remap = false),
            remap = false,
            require = 0
    )
    private class_3917<?> polydium$skipTypelessMenu(class_1703 menu, Operation<class_3917<?>> original) {
        Class<?> type = menu.getClass();
        // The check compares exact runtime classes with ==, so a subclass of either menu is not
        // matched and still goes through the original call.
        if (type == class_1723.class || type == class_481.class_483.class) return null;
        return original.call(menu);
    }
}
