/*
 * Mixin accessor that reads the forward, left and up vectors stored in a Camera.NearPlane.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Camera.NearPlane}'s direction vectors. */
@Mixin(Camera.NearPlane.class)
public interface CameraNearPlaneAccessor {

    /**
     * Each getter returns the stored Vec3 reference directly.
     */
    @Accessor("forward") Vec3 polydium$forward();

    @Accessor("left") Vec3 polydium$left();

    @Accessor("up") Vec3 polydium$up();
}
