/* Stand-in for Minecraft's BakedQuad (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_777 {
    private final class_1058 sprite;
    private final boolean tinted;

    public class_777(class_1058 sprite, boolean tinted) {
        this.sprite = sprite;
        this.tinted = tinted;
    }

    public boolean method_3360() {
        return tinted;
    }

    public class_1058 method_35788() {
        return sprite;
    }
}
