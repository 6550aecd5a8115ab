/* Stand-in for Minecraft's BindGroupLayouts (26.x names, plain). */
package net.minecraft.client.renderer;

public class BindGroupLayouts {
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout GLOBALS = new com.mojang.renderpearl.api.pipeline.BindGroupLayout();
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout PROJECTION = new com.mojang.renderpearl.api.pipeline.BindGroupLayout();
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout DYNAMIC_TRANSFORMS = new com.mojang.renderpearl.api.pipeline.BindGroupLayout();
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout FOG = new com.mojang.renderpearl.api.pipeline.BindGroupLayout();
    public static final com.mojang.renderpearl.api.pipeline.BindGroupLayout SAMPLER0 = new com.mojang.renderpearl.api.pipeline.BindGroupLayout();
    public static final Object SAMPLER1 = new Object();

    private BindGroupLayouts() {
    }
}
