/* Stand-in for Minecraft's TextureTarget (1.21.x intermediary name class_6367, plain): a render target of a given size. */
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String name, int width, int height, boolean useDepth) {
        field_1482 = width;
        field_1481 = height;
    }
}
