/* Stand-in for Minecraft's DynamicUniforms (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11282 {
    public com.mojang.blaze3d.buffers.GpuBufferSlice method_71106(org.joml.Matrix4f modelView, org.joml.Vector4f colorModulator, org.joml.Vector3f modelOffset, org.joml.Matrix4f textureMatrix) {
        return null;
    }
}
