/* Stand-in for Minecraft's class_4668 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4668 {
    protected final String field_21363;

    public class_4668(String name, Runnable setup, Runnable clear) {
        this.field_21363 = name;
    }
}
