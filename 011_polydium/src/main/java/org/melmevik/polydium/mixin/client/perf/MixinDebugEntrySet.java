package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@link DebugScreenEntryList#isCurrentlyEnabled} and
 * {@link DebugScreenEntryList#getCurrentlyEnabled} otherwise do a {@code List.copyOf} and a linear
 * {@code List.contains} on every call. Memoize both on {@code currentlyEnabledVersion}.
 *
 * <p>This relies on {@code currentlyEnabledVersion} changing whenever the enabled list changes;
 * a change without a version bump would leave the cached copy and set stale.
 */
@Mixin(DebugScreenEntryList.class)
public class MixinDebugEntrySet {

    @Shadow
    private long currentlyEnabledVersion;

    @Unique
    private Set<Object> polydium$enabledSet;
    @Unique
    private long polydium$enabledSetVersion;

    /** Copy returned by {@code List.copyOf}, reused while the version stays the same. */
    @Unique
    private List<Object> polydium$enabledCopy;
    @Unique
    private long polydium$enabledCopyVersion;

    @SuppressWarnings("unchecked")
    @WrapOperation(method = "getCurrentlyEnabled", at = @At(value = "INVOKE", target = "Ljava/util/List;copyOf(Ljava/util/Collection;)Ljava/util/List;"))
    private List<Object> polydium$reuseEnabledCopy(Collection<Object> currentlyEnabled, Operation<List<Object>> original) {
        List<Object> copy = polydium$enabledCopy;
        if (copy == null || polydium$enabledCopyVersion != currentlyEnabledVersion) {
            copy = original.call(currentlyEnabled);
            polydium$enabledCopy = copy;
            polydium$enabledCopyVersion = currentlyEnabledVersion;
        }
        return copy;
    }

    @WrapOperation(method = "isCurrentlyEnabled", at = @At(value = "INVOKE", target = "Ljava/util/List;contains(Ljava/lang/Object;)Z"))
    private boolean polydium$lookupInSet(List<Object> currentlyEnabled, Object location, Operation<Boolean> original) {
        Set<Object> set = polydium$enabledSet;
        if (set == null || polydium$enabledSetVersion != currentlyEnabledVersion) {
            set = new HashSet<>(currentlyEnabled);
            polydium$enabledSet = set;
            polydium$enabledSetVersion = currentlyEnabledVersion;
        }
        return set.contains(location);
    }
}
