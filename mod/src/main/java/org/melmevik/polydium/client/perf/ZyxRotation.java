package org.melmevik.polydium.client.perf;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Rotates a pose and its normal matrix by Z, then Y, then X (the same result as
 * {@code rotateZYX(angleZ, angleY, angleX)} on each), computing the sines and cosines once for both.
 */
public final class ZyxRotation {
    private ZyxRotation() {
    }

    public static void rotate(Matrix4f pose, Matrix3f normal, float angleZ, float angleY, float angleX) {
        float sinX = (float) Math.sin(angleX), cosX = (float) Math.cos(angleX);
        float sinY = (float) Math.sin(angleY), cosY = (float) Math.cos(angleY);
        float sinZ = (float) Math.sin(angleZ), cosZ = (float) Math.cos(angleZ);
        // Rz * Ry * Rx, element rCR is column C, row R.
        float r00 = cosZ * cosY;
        float r01 = sinZ * cosY;
        float r02 = -sinY;
        float r10 = -sinZ * cosX + cosZ * sinY * sinX;
        float r11 = cosZ * cosX + sinZ * sinY * sinX;
        float r12 = cosY * sinX;
        float r20 = sinZ * sinX + cosZ * sinY * cosX;
        float r21 = -cosZ * sinX + sinZ * sinY * cosX;
        float r22 = cosY * cosX;
        pose.mul3x3(r00, r01, r02, r10, r11, r12, r20, r21, r22);
        float m00 = normal.m00(), m01 = normal.m01(), m02 = normal.m02();
        float m10 = normal.m10(), m11 = normal.m11(), m12 = normal.m12();
        float m20 = normal.m20(), m21 = normal.m21(), m22 = normal.m22();
        normal.set(
            m00 * r00 + m10 * r01 + m20 * r02, m01 * r00 + m11 * r01 + m21 * r02, m02 * r00 + m12 * r01 + m22 * r02,
            m00 * r10 + m10 * r11 + m20 * r12, m01 * r10 + m11 * r11 + m21 * r12, m02 * r10 + m12 * r11 + m22 * r12,
            m00 * r20 + m10 * r21 + m20 * r22, m01 * r20 + m11 * r21 + m21 * r22, m02 * r20 + m12 * r21 + m22 * r22);
    }
}
