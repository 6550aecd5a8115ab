/* Stand-in for Minecraft's Entity (26.x names, plain): a position and the position of the last tick. */
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;

public class Entity {
    public double xOld;
    public double yOld;
    public double zOld;
    private double x;
    private double y;
    private double z;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double xo;
    public double yo;
    public double zo;
    private final SynchedEntityData entityData = new SynchedEntityData();

    public int countPlayerPassengers() {
        return 0;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }
}
