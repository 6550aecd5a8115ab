/* Stand-in for Iris's PBRSpriteHolder (plain). */
package net.irisshaders.iris.pbr.texture;

import net.minecraft.class_1058;

public class PBRSpriteHolder {
    /**
     * Always null here; Iris returns the pack's normal sprite when it has one.
     */
    public class_1058 getNormalSprite() {
        return null;
    }

    public class_1058 getSpecularSprite() {
        return null;
    }
}
