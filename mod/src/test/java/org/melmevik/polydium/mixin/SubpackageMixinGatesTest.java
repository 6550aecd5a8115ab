package org.melmevik.polydium.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;

/**
 * The plugin's answers for the compat mixins of the 26.x line when their mods are present in the
 * versions they are written for: each applies, and a mod that is missing keeps its mixins out.
 */
class SubpackageMixinGatesTest {
    private static final String PERF = "org.melmevik.polydium.mixin.client.perf.";
    private static final String COMPAT = "org.melmevik.polydium.mixin.client.compat.";

    @Test
    void modsInTheirVersionsAdmitTheirMixins() throws Exception {
        // The plugin reads the installed Sodium once, when its class loads: the mods come first.
        StandInLoader.INSTANCE.addMod("sodium", "0.7.3");
        StandInLoader.INSTANCE.addMod("scalablelux", "0.2.1");
        StandInLoader.INSTANCE.addMod("mountopacity", "1.2.0");
        StandInLoader.INSTANCE.addMod("gammautils", "1.0.0");
        StandInLoader.INSTANCE.addMod("lambdynlights", "4.0.0");
        PolydiumMixinPlugin plugin = new PolydiumMixinPlugin();

        assertTrue(plugin.shouldApplyMixin("net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer",
                PERF + "sodium.MixinCuboidNormals"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.level.chunk.LevelChunk",
                PERF + "scalablelux.MixinSkyLightSourcesUpdate"));
        assertTrue(plugin.shouldApplyMixin("dev.microcontrollers.mountopacity.hook.EntityHook",
                COMPAT + "mountopacity.MixinMountOpacityAlpha"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.OptionInstance", PERF + "gammautils.MixinGammaOptionGate"));
        assertTrue(plugin.shouldApplyMixin("dev.lambdaurora.lambdynlights.LambDynLights",
                PERF + "lambdynlights.MixinDynamicLightOptimisticRead"));

        // Particle Core is missing: its own mixins, and the light batch that needs it with
        // LambDynamicLights, stay out.
        assertFalse(plugin.shouldApplyMixin("net.minecraft.client.particle.Particle",
                PERF + "particle_core.MixinParticleCoreLightCacheRead"));
        assertFalse(plugin.shouldApplyMixin("net.minecraft.client.particle.Particle",
                PERF + "lambdynlights.ParticleLevelAccessor"));
        // The wait meter belongs to Slipstream on macOS only.
        assertFalse(plugin.shouldApplyMixin("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer",
                PERF + "sodium.MixinRenderAheadWaitMeter"));
    }
}
