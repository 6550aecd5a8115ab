/*
 * Replaces m_30020709 while a connect screen has installed an array in SrvLookup.DEFERRED: it
 * writes the input address into slot 0 and skips the original call. Outside that window the
 * original runs unchanged.
 */
package org.melmevik.polydium.mixin.srv;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.unmapped.C_44659182;

import org.melmevik.polydium.client.SrvLookup;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(C_44659182.class)
public abstract class ServerAddressMixin {
    // while a lookup is deferred, record the address and return it with the default port
    @WrapMethod(method = "m_30020709")
    private static String[] polydium$deferSrvLookup(String address, Operation<String[]> original) {
        String[] deferred = SrvLookup.DEFERRED.get();
        // Null means no deferral is active on this thread.
        if (deferred == null) {
            return original.call(address);
        }

        deferred[0] = address;
        return new String[]{address, "25565"};
    }
}
