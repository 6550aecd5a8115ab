/*
 * Checks two things about HudCache, using game classes whose static fields the test sets directly:
 * when the HUD must be drawn live, and how alpha is overridden during a capture. The first test
 * tries the live-draw conditions one at a time, restoring each before the next, and then the
 * failure path. The second flips capture, alpha-function and blend state on shared static objects,
 * so its assertions depend on their order.
 */
package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_97866173;

import org.junit.jupiter.api.Test;
import org.melmevik.oneconfig.legacytest.LegacyTestScreen;
import org.melmevik.polydium.PolydiumConfig;

/** HudCache: when the HUD must be drawn live, the opaque-alpha rules of a capture, and the failure flag. */
class LegacyHudCacheTest {
    /**
     * The alpha function value for which the reference is scaled during capture; 515 below stands
     * for some other function.
     */
    private static final int GL_GREATER = 516;

    @Test
    void drawsLiveWhenCachingCannotHelpAndStaysLiveAfterAFailure() throws Exception {
        StandInLoader.INSTANCE.setGameDir(Files.createTempDirectory("polydium-hud"));
        Minecraft minecraft = new Minecraft();
        C_97866173 gui = new C_97866173();
        AtomicInteger draws = new AtomicInteger();
        Runnable draw = draws::incrementAndGet;

        // render returns false, meaning nothing was cached, when framebuffers are unsupported,
        // when a screen is open, or when hudFps is 0.
        C_16155876.framebufferSupported = false;
        assertFalse(HudCache.render(gui, 0f, draw));
        C_16155876.framebufferSupported = true;
        minecraft.f_70816363 = new LegacyTestScreen();
        assertFalse(HudCache.render(gui, 0f, draw));
        minecraft.f_70816363 = null;
        PolydiumConfig.INSTANCE.hudFps = 0;
        assertFalse(HudCache.render(gui, 0f, draw));
        PolydiumConfig.INSTANCE.hudFps = 60;

        // A crosshair check whose refs cannot be handled turns caching off for the session.
        assertTrue(HudCache.deferCrosshair(gui, args -> true));
        LocalRef<String> unknown = new LocalRef<>() {
            public String get() {
                return null;
            }

            public void set(String value) {
            }
        };
        // A ref whose get returns null cannot be handled: deferCrosshair returns false and the
        // failure flag then keeps render from caching.
        assertFalse(HudCache.deferCrosshair(gui, args -> unknown.get() == null));
        assertFalse(HudCache.render(gui, 0f, draw));
        // None of the render calls above ran the draw callback.
        assertEquals(0, draws.get());
    }

    @Test
    void forcesOpaqueAlphaOnlyWhileCapturingUnblendedDraws() {
        C_37925375.f_82897829.f_38592913 = 0.5f;
        C_37925375.f_09774559.f_68031712 = GL_GREATER;
        assertEquals(0.5f, HudCache.capturedAlpha(0.5f));
        assertEquals(0.1f, HudCache.capturedAlphaRef(0.1f));

        // While capturing, alpha is forced to 1. With alpha 0.5 the reference 0.1 becomes 0.2,
        // with alpha 0 it becomes 1, and with alpha 1 it is unchanged.
        HudCache.capturing = true;
        assertEquals(1.0f, HudCache.capturedAlpha(0.5f));
        assertEquals(0.2f, HudCache.capturedAlphaRef(0.1f), 1e-6f);
        C_37925375.f_82897829.f_38592913 = 0f;
        assertEquals(1.0f, HudCache.capturedAlphaRef(0.1f));
        C_37925375.f_82897829.f_38592913 = 1f;
        assertEquals(0.1f, HudCache.capturedAlphaRef(0.1f));

        C_37925375.f_82897829.f_38592913 = 0.5f;
        // Under another alpha function the reference is left alone.
        C_37925375.f_09774559.f_68031712 = 515;
        assertEquals(0.1f, HudCache.capturedAlphaRef(0.1f));
        C_37925375.f_09774559.f_68031712 = GL_GREATER;
        // With this flag set, neither the alpha nor the reference is overridden, even while
        // capturing.
        C_37925375.f_11171919.f_71274619.f_52913165 = true;
        assertEquals(0.5f, HudCache.capturedAlpha(0.5f));
        assertEquals(0.1f, HudCache.capturedAlphaRef(0.1f));
    }
}
