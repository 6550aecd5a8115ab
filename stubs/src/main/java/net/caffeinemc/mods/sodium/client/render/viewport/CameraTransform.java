/* Stand-in for Sodium's CameraTransform (plain). */
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
    public double x;
    public double y;
    public double z;

    /**
     * Set independently here; Sodium's constructor derives the integer and fractional parts from
     * x, y and z.
     */
    public int intX;
    public int intY;
    public int intZ;
    public float fracX;
    public float fracY;
    public float fracZ;
}
