/*
 * Adds a second visibility test to the quad particle group's render-state extraction. A particle
 * whose point passes the vanilla frustum check is also tested against Sodium's section visibility,
 * and it is dropped when its section is hidden. A visible result is stored on the particle as the
 * current PerfClock tick, using the field from MixinParticleSectionTick, so later checks in the
 * same tick skip the renderer query.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.ParticleSectionVisibility;
import org.melmevik.polydium.client.perf.PerfClock;
import org.melmevik.polydium.compat.Mods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = QuadParticleGroup.class, priority = 1500)
public abstract class MixinParticleSectionCull {

    @ModifyExpressionValue(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/culling/Frustum;pointInFrustum(DDD)Z"))
    private boolean polydium$cullHiddenSection(
            boolean onscreen, @Local(argsOnly = true) Frustum frustum, @Local SingleQuadParticle particle) {
        // Off-screen particles and a disabled toggle get the original result back, so this wrapper
        // can only turn true into false, never the reverse.
        if (!onscreen || !PolydiumToggles.particleSectionCull) return onscreen;
        // A positive section check is cached on the particle for the current tick.
        ParticleSectionVisibility.Access particleCache =
                particle instanceof ParticleSectionVisibility.Access access ? access : null;
        // Particles that do not implement the access interface skip this shortcut and query the
        // renderer on every call.
        if (particleCache != null && particleCache.polydium$sectionVisibleTick() == PerfClock.tick) return true;
        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        // With no Sodium world renderer, the particle stays visible rather than being culled.
        if (renderer == null) return true;
        // Test the bottom-center point of the particle's bounds against Sodium's section visibility.
        AABB bounds = particle.getBoundingBox();
        // Example: bounds from (0, 64, 0) to (1, 65, 1) give the point (0.5, 64, 0.5).
        double x = (bounds.minX + bounds.maxX) * 0.5;
        double y = bounds.minY;
        double z = (bounds.minZ + bounds.maxZ) * 0.5;
        // A box with equal min and max corners turns isBoxVisible into a single-point test.
        if (renderer.isBoxVisible(x, y, z, x, y, z)) {
            // Only visible results are cached, so a hidden particle is tested again on each call.
            if (particleCache != null) particleCache.polydium$sectionVisibleTick(PerfClock.tick);
            return true;
        }
        // Hidden section: cull, except with Particle Core when the foot point lies outside the frustum.
        return Mods.PARTICLE_CORE
                && (frustum == null || !frustum.pointInFrustum(x, y, z));
    }
}
