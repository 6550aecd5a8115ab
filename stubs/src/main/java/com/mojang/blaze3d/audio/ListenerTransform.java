/* Stand-in for Minecraft's ListenerTransform (plain). */
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
}
