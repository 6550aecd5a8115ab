package org.melmevik.polydium.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;

/**
 * The plugin's answers outside the version windows of the 26.x compat mixins, and a disabled
 * prerequisite taking its dependents with it.
 */
class SubpackageMixinGatesOutsideVersionsTest {
    private static final String PERF = "org.melmevik.polydium.mixin.client.perf.";
    private static final String COMPAT = "org.melmevik.polydium.mixin.client.compat.";

    @Test
    void versionsOutsideTheWindowsAndDisabledPrerequisitesKeepMixinsOut() throws Exception {
        System.setProperty("polydium.disable", "ParticleLightDrain");
        StandInLoader.INSTANCE.addMod("sodium", "0.8.0");
        StandInLoader.INSTANCE.addMod("scalablelux", "0.3.0");
        StandInLoader.INSTANCE.addMod("mountopacity", "1.2.6");
        StandInLoader.INSTANCE.addMod("lambdynlights", "4.0.0");
        StandInLoader.INSTANCE.addMod("particle_core", "1.0.0");
        PolydiumMixinPlugin plugin = new PolydiumMixinPlugin();

        // Sodium 0.8 is not a version the Sodium perf mixins are written for.
        assertFalse(plugin.shouldApplyMixin("net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer",
                PERF + "sodium.MixinCuboidNormals"));
        // ScalableLux 0.3.0 updates its sky-light sources itself.
        assertFalse(plugin.shouldApplyMixin("net.minecraft.world.level.chunk.LevelChunk",
                PERF + "scalablelux.MixinSkyLightSourcesUpdate"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.level.chunk.ChunkAccess",
                PERF + "scalablelux.MixinSkyLightSourcesFallback"));
        // Mount Opacity's window ends before 1.2.6.
        assertFalse(plugin.shouldApplyMixin("dev.microcontrollers.mountopacity.hook.EntityHook",
                COMPAT + "mountopacity.MixinMountOpacityAlpha"));
        // Disabling the drain takes the light batch with it, though both of its mods are present.
        assertFalse(plugin.shouldApplyMixin("dev.lambdaurora.lambdynlights.engine.source.ParticleLightSourceBehavior",
                PERF + "lambdynlights.MixinParticleLightBatch"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.particle.Particle",
                PERF + "lambdynlights.ParticleLevelAccessor"));
    }
}
