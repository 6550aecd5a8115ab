/* Stand-in for Minecraft's SynchedEntityData (26.x names, plain). */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values.get(accessor);
    }

    public static class DataItem<T> {
        /**
         * Null here; Minecraft returns the item's accessor.
         */
        public EntityDataAccessor<T> getAccessor() {
            return null;
        }
    }
}
