/* Stand-in for Minecraft's SubmitNodeStorage (26.x names, plain). */
package net.minecraft.client.renderer;

import java.util.Map;
import org.joml.Vector3f;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import java.util.TreeMap;

public class SubmitNodeStorage {
    private final Map<Integer, SubmitNodeCollection> submitsPerOrder = new TreeMap<>();

    public Map<Integer, SubmitNodeCollection> getSubmitsPerOrder() {
        return submitsPerOrder;
    }

    public record NameTagSubmit(double distanceToCameraSq) {
    }

    public record TranslucentModelSubmit<S>(Vector3f position) {
    }

    public record ItemSubmit(ItemStackRenderState.FoilType foilType) {
    }
}
