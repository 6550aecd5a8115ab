/* Stand-in for Minecraft's Uniform (26.x names, plain). */
package com.mojang.blaze3d.opengl;

public class Uniform {
    public static class Ubo extends Uniform {
    }
}
