/* Stand-in for Minecraft's BindGroupLayouts (26.x names, plain). */
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public static final Object SAMPLER1 = new Object();

    private BindGroupLayouts() {
    }
}
