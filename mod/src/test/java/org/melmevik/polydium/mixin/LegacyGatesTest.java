/*
 * Drives PolydiumMixinPlugin.shouldApplyMixin with toggles on the shared PolydiumConfig singleton
 * for legacy-line mixins. The particle mixin follows particleCollision and the tick mixin follows
 * tickCulling. WorldChunkMixin applies while either entityBlockCaching or particleCollision is on.
 * Fields set on the singleton stay set across the test's steps, so each assertion depends on the
 * ones before it.
 */
package org.melmevik.polydium.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melmevik.polydium.PolydiumConfig;

/** The built plugin's gates for the legacy line: each legacy setting switches its subpackage's mixins. */
class LegacyGatesTest {
    private static final String PKG = "org.melmevik.polydium.mixin.";

    @TempDir
    Path gameDir;

    @Test
    void aSwitchOffRefusesItsMixinsAndWorldFollowsEitherOfItsTwo() {
        StandInLoader.INSTANCE.setGameDir(gameDir);
        PolydiumConfig config = PolydiumConfig.INSTANCE;
        PolydiumMixinPlugin plugin = new PolydiumMixinPlugin();

        config.particleCollision = false;
        config.tickCulling = false;
        assertFalse(plugin.shouldApplyMixin("net.minecraft.unmapped.C_47540058", PKG + "particle.ParticleMixin"));
        assertFalse(plugin.shouldApplyMixin("net.minecraft.unmapped.C_64041439", PKG + "tick.WorldMixin"));
        // WorldChunkMixin still applies with particleCollision off, because entityBlockCaching has
        // not been touched yet.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.unmapped.C_14917579", PKG + "world.WorldChunkMixin"));

        config.entityBlockCaching = false;
        assertFalse(plugin.shouldApplyMixin("net.minecraft.unmapped.C_14917579", PKG + "world.WorldChunkMixin"));

        config.particleCollision = true;
        assertTrue(plugin.shouldApplyMixin("net.minecraft.unmapped.C_47540058", PKG + "particle.ParticleMixin"));
        // particleCollision alone brings WorldChunkMixin back, even though entityBlockCaching is
        // still false.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.unmapped.C_14917579", PKG + "world.WorldChunkMixin"));
    }
}
