/* Stand-in for Sodium's SodiumWorldRenderer (plain). */
package net.caffeinemc.mods.sodium.client.render;

public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;

    /**
     * The instance field is never assigned, so this always returns null, while Sodium returns the
     * active renderer once one exists.
     */
    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2) {
        return true;
    }
}
