package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.ObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.Predicate;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Drains the submit collections in {@code SubmitNodeStorage.drainPhases} in
 * place instead of removing them, so they are carried to the next frame.
 *
 * <p>Above 64 collections this wrapper delegates to the original
 * {@code removeIf}.
 */
@Mixin(SubmitNodeStorage.class)
public class MixinSubmitCollectionReuse {

    @WrapOperation(method = "drainPhases", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/objects/ObjectCollection;removeIf(Ljava/util/function/Predicate;)Z"))
    private boolean polydium$drainWithoutRemoving(ObjectCollection<SubmitNodeCollection> collections, Predicate<SubmitNodeCollection> predicate, Operation<Boolean> original) {
        if (collections.size() > 64) {
            return original.call(collections, predicate);
        }
        for (final ObjectIterator<SubmitNodeCollection> it = collections.iterator(); it.hasNext(); ) {
            predicate.test(it.next());
        }
        return false;
    }
}
