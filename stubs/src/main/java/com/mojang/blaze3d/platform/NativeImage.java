/* Stand-in for Minecraft's NativeImage (plain). */
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(width, height);
    }

    public Format format() {
        return Format.RGBA;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * No bounds check here, so an x past the width reads into the next row, where Minecraft
     * throws.
     */
    public int getPixel(int x, int y) {
        return pixels[x + y * width];
    }

    public void setPixel(int x, int y, int color) {
        pixels[x + y * width] = color;
    }

    @Override
    public void close() {
    }


    public enum Format {
        RGBA
    }

    /**
     * Always throws here; Minecraft returns the image's native memory address.
     */
    public long getPointer() {
        throw new UnsupportedOperationException("no native image memory on the stand-in host");
    }
}
