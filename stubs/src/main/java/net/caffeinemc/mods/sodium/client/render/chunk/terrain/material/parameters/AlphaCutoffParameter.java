/* Stand-in for Sodium's AlphaCutoffParameter (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters;

public enum AlphaCutoffParameter {
    ZERO
}
