/* Stand-in for Minecraft's SubmitNodeStorage (26.x names, plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import java.util.TreeMap;
import java.util.Map;

import org.joml.Vector3f;

public class SubmitNodeStorage {

    /**
     * These records keep one field each; Minecraft's submits hold more.
     */
    public record NameTagSubmit(double distanceToCameraSq) {
    }

    public record TranslucentModelSubmit<S>(Vector3f position) {
    }

    public record ItemSubmit(ItemStackRenderState.FoilType foilType) {
    }
    private final Map<Integer, SubmitNodeCollection> submitsPerOrder = new TreeMap<>();

    public Map<Integer, SubmitNodeCollection> getSubmitsPerOrder() {
        return submitsPerOrder;
    }
}
