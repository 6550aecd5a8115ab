/* Stand-in for Sodium's CameraTransform (plain). */
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
}
