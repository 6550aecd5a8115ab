/* Stand-in for Minecraft's DynamicGpuData (26.x names, plain). */
package net.minecraft.client.renderer;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicGpuData {
    public record Transform(Vector3fc modelOffset, Vector4fc colorModulator, Matrix4fc modelView, Matrix4fc textureMatrix) {
    }
}
