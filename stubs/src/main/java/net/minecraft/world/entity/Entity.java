/* Stand-in for Minecraft's Entity (26.x names, plain). */
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;

public class Entity {
    private final SynchedEntityData entityData = new SynchedEntityData();
    public double xOld;
    public double yOld;
    public double zOld;
    private double x;
    private double y;
    private double z;

    public int countPlayerPassengers() {
        return 0;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
