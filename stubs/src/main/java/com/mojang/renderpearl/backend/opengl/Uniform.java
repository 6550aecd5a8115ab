/* Stand-in for Minecraft's Uniform (26.x names, plain). */
package com.mojang.renderpearl.backend.opengl;

public class Uniform {
    public static class Utb extends Uniform {
        public int texture() {
            return 0;
        }
    }
}
