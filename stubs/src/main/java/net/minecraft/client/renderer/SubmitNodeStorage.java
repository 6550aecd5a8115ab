/* Stand-in for Minecraft's SubmitNodeStorage (26.x names, plain). */
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.TreeMap;

public class SubmitNodeStorage {
    private final Map<Integer, SubmitNodeCollection> submitsPerOrder = new TreeMap<>();

    public Map<Integer, SubmitNodeCollection> getSubmitsPerOrder() {
        return submitsPerOrder;
    }
}
