/* Stand-in for Minecraft's CrashReport (intermediary class_128, 1.21.x line; plain). */
package net.minecraft;

public class class_128 {
    private final Throwable cause;

    public class_128(Throwable cause) {
        this.cause = cause;
    }

    public Throwable method_564() {
        return cause;
    }
}
