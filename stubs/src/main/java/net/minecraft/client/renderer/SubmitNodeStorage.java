/* Stand-in for Minecraft's SubmitNodeStorage (26.x names, plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.joml.Vector3f;

public class SubmitNodeStorage {

    public record NameTagSubmit(double distanceToCameraSq) {
    }

    public record TranslucentModelSubmit<S>(Vector3f position) {
    }

    public record ItemSubmit(ItemStackRenderState.FoilType foilType) {
    }

    public it.unimi.dsi.fastutil.ints.Int2ObjectMap<SubmitNodeCollection> getSubmitsPerOrder() {
        return new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
    }
}
