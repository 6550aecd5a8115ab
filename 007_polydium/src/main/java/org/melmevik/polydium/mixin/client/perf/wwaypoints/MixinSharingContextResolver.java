/*
 * Replaces username checks in the sharing resolver with char-by-char tests over ASCII letters,
 * digits and underscore. The visiblePlayers lambdas read a chat component as a username, or get
 * null when its text cannot be one. The list sort then uses a case-insensitive comparator in place
 * of the one that is passed in.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.wwaypoints.client.sharing.SharingContextResolver", remap = false)
public abstract class MixinSharingContextResolver {

    /**
     * Accepts 3 to 16 characters of letters, digits and underscores.
     */
    @Overwrite
    private static boolean validUsername(String value) {
        if (value == null) return false;
        int len = value.length();
        // For example, "ab" (length 2) and a 17-character name are rejected before any character
        // is examined.
        if (len < 3 || len > 16) return false;
        for (int i = 0; i < len; i++) {
            if (!polydium$usernameChar(value.charAt(i))) return false;
        }
        return true;
    }

    @Unique
    private static boolean polydium$usernameChar(char c) {
        // Plain ASCII ranges, so accented or other non-Latin letters are rejected.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * Builds the component text only while it still looks like a username; returns null otherwise.
     */
    @WrapOperation(
            method = {"lambda$visiblePlayers$0", "lambda$visiblePlayers$1"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;getString()Ljava/lang/String;", remap = true),
            require = 0
    )
    private static String polydium$usernameOrNull(Component component, Operation<String> original) {
        // The capacity of 16 matches the longest accepted username.
        StringBuilder out = new StringBuilder(16);
        Optional<?> stopped = component.visit(contents -> {
            // Stops as soon as the appended text would exceed 16 characters, so long components
            // are not fully flattened.
            if (out.length() + contents.length() > 16) return FormattedText.STOP_ITERATION;
            for (int i = 0; i < contents.length(); i++) {
                // Any disallowed character stops the walk: "[VIP] Steve" stops at the first
                // segment containing '['.
                if (!polydium$usernameChar(contents.charAt(i))) return FormattedText.STOP_ITERATION;
            }
            out.append(contents);
            return Optional.empty();
        });
        // A non-empty Optional means the visit ended early; an empty component leaves length 0 and
        // also gives null.
        if (!stopped.isEmpty() || out.length() < 3) return null;
        return out.toString();
    }

    /**
     * Sorts with String.CASE_INSENSITIVE_ORDER instead of the given comparator.
     */
    @WrapOperation(
            method = "visiblePlayers",
            at = @At(value = "INVOKE", target = "Ljava/util/List;sort(Ljava/util/Comparator;)V"),
            require = 0
    )
    private static void polydium$sortWithoutLowercasing(List<String> list, Comparator<? super String> comparator, Operation<Void> original) {
        // The supplied comparator is ignored; CASE_INSENSITIVE_ORDER folds case per character
        // without building lowercase copies.
        original.call(list, String.CASE_INSENSITIVE_ORDER);
    }

}
