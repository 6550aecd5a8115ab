/* Stand-in for Minecraft's BufferBuilder (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_287 {

    public class_287() {
    }

    public class_287(class_9799 buffer, com.mojang.blaze3d.vertex.VertexFormat.class_5596 mode, com.mojang.blaze3d.vertex.VertexFormat format) {
    }

    /**
     * Discards the vertex; Minecraft writes it into the buffer.
     */
    public class_287 method_22912(float x, float y, float z) {
        return this;
    }

    public class_287 method_22913(float u, float v) {
        return this;
    }

    public class_287 method_22915(float red, float green, float blue, float alpha) {
        return this;
    }

    public class_9801 method_60800() {
        return new class_9801();
    }
}
