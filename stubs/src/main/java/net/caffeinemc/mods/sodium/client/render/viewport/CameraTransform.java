/* Stand-in for Sodium's CameraTransform (plain). */
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
    public double x;
    public double y;
    public double z;
}
