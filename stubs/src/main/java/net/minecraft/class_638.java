/* Stand-in for Minecraft's class_638 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_638 extends class_1937 {
    public boolean method_27982() {
        return false;
    }

    /**
     * Sound and particle calls do nothing here; Minecraft's client level plays or spawns them.
     */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
    }

    public void method_55116(class_1297 entity, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_67392(class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_8449(class_1297 source, class_1297 entity, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {
    }

    public void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    public void method_8466(class_2394 parameters, boolean force, boolean canSpawnOnMinimal, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    public void method_8494(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    public void method_17452(class_2394 parameters, boolean force, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    /**
     * Always null, unlike the real chunk source.
     */
    public class_631 method_2935() {
        return null;
    }

    public int method_31607() {
        return 0;
    }
}
