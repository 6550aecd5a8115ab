/* Stand-in for Minecraft's BindGroupLayouts (26.x names, plain). */
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public static final Object SAMPLER0 = new Object();
    public static final Object SAMPLER1 = new Object();
    public static final Object GLOBALS = new Object();
    public static final Object PROJECTION = new Object();
    public static final Object FOG = new Object();
    public static final Object DYNAMIC_TRANSFORMS = new Object();

    private BindGroupLayouts() {
    }
}
