/* Stand-in for Sodium's VertexSortingExtended (plain). */
package net.caffeinemc.mods.sodium.client.util.sorting;

public interface VertexSortingExtended {
    float applyMetric(float x, float y, float z);
}
