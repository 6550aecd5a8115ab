package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectSets;

import java.util.Set;

import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_6880;
import net.minecraft.class_9304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the enchantments are empty, {@code method_8220} iterates the shared empty set instead of asking for the
 * entry set; a non-empty set still gets vanilla's entries.
 */
@Mixin(class_1890.class)
public abstract class MixinEnchantmentEmptyIteration {
    @WrapOperation(
            method = "method_8220(Lnet/minecraft/class_1799;Lnet/minecraft/class_1890$class_1891;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9304;method_57539()Ljava/util/Set;"))
    private static Set<Object2IntMap.Entry<class_6880<class_1887>>> polydium$skipEmptyEntries(
            class_9304 enchantments,
            Operation<Set<Object2IntMap.Entry<class_6880<class_1887>>>> original) {
        return enchantments.method_57543()
                ? ObjectSets.emptySet()
                : original.call(enchantments);
    }
}
