/* Stand-in for Minecraft's Entity (26.x names, plain). */
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;

public class Entity {
    private final SynchedEntityData entityData = new SynchedEntityData();

    public int countPlayerPassengers() {
        return 0;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    private int id;

    public int getId() {
        return id;
    }
}
