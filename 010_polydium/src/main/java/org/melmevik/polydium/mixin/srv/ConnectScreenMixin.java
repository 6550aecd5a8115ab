/*
 * Makes the connect screen's constructor resolve SRV records asynchronously instead of inside the
 * address parse. The first wrap installs a one-slot array in the thread-local SrvLookup.DEFERRED
 * around the m_16211887 call, so ServerAddressMixin records the address there instead of parsing
 * it normally. The recorded host is passed through the shared srvHost to the second wrap. That
 * wrap replaces the direct m_61185264 call with SrvLookup.resolve, whose callback schedules the
 * connect through m_78135006.
 */
package org.melmevik.polydium.mixin.srv;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import java.net.IDN;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_43496149;
import net.minecraft.unmapped.C_44659182;

import org.melmevik.polydium.client.SrvLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_43496149.class)
public abstract class ConnectScreenMixin {
    @Shadow private boolean f_94639439;

    @Shadow private void m_61185264(String address, int port) {}

    @WrapOperation(
            method = "<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Lnet/minecraft/unmapped/C_91543234;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_44659182;m_16211887(Ljava/lang/String;)Lnet/minecraft/unmapped/C_44659182;"
            )
    )
    private C_44659182 polydium$deferSrv(String ip, Operation<C_44659182> original, @Share("srvHost") LocalRef<String> srvHost) {
        // Without SrvLookup nothing is recorded, so srvHost stays null and the second wrap
        // connects as usual.
        if (!SrvLookup.available()) {
            return original.call(ip);
        }

        // A one-element array lets the static wrapped method in ServerAddressMixin hand the
        // address back through the thread-local.
        String[] deferred = new String[1];
        SrvLookup.DEFERRED.set(deferred);
        try {
            return original.call(ip);
        } finally {
            // Removing in finally, even when the call throws, stops later parses on this thread
            // from being deferred.
            SrvLookup.DEFERRED.remove();
            srvHost.set(deferred[0]);
        }
    }

    @WrapOperation(
            method = "<init>(Lnet/minecraft/unmapped/C_85740840;Lnet/minecraft/client/Minecraft;Lnet/minecraft/unmapped/C_91543234;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_43496149;m_61185264(Ljava/lang/String;I)V",
                    remap = true
            )
    )
    private void polydium$connectAfterSrv(C_43496149 instance, String address, int port, Operation<Void> original, @Share("srvHost") LocalRef<String> srvHost) {
        String host = srvHost.get();
        // Null means no address was recorded, so the port from the parse is used unchanged.
        if (host == null) {
            original.call(instance, address, port);
            return;
        }

        // only take the async path when the host converts to ASCII; otherwise connect as usual
        String asciiHost;
        try {
            asciiHost = IDN.toASCII(host);
        } catch (IllegalArgumentException unparseable) {
            original.call(instance, address, port);
            return;
        }

        // The lookup's target and port replace the address and port that came from the parse.
        SrvLookup.resolve(asciiHost, (target, targetPort) -> Minecraft.m_20213497().m_78135006(() -> {
            // connect on the main thread once the lookup is done, unless the flag was set meanwhile
            if (!this.f_94639439) {
                this.m_61185264(target, targetPort);
            }
        }));
    }
}
