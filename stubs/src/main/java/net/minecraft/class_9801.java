/* Stand-in for Minecraft's class_9801 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9801 implements AutoCloseable {
    public static class class_9802 {
    }

    private final class_4574 drawParameters = new class_4574(class_293.class_5595.field_27373);

    public class_4574 method_60822() {
        return drawParameters;
    }

    public record class_4574(class_293.class_5595 comp_753) {
    }

    public int method_60818() {
        return 0;
    }

    /**
     * Frees nothing here; Minecraft releases the buffer memory.
     */
    public void close() {
    }
}
