/* Stand-in for Minecraft's MinecraftClient (intermediary class_310, plain); 26.x's Minecraft extends it, so one client serves both names. */
package net.minecraft;

public class class_310 {
    private static class_310 instance;
    public class_437 field_1755;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    public boolean method_1542() {
        return false;
    }

    public class_1132 method_1576() {
        return null;
    }

    public void method_72099() {
    }

    public void method_1592() {
    }

    private final class_276 mainRenderTarget = new class_276();

    public class_276 method_1522() {
        return mainRenderTarget;
    }

    public class_315 field_1690;
    public class_638 field_1687;

    public boolean method_18854() {
        return true;
    }

    /**
     * Runs the task at once on the calling thread; Minecraft queues it when called off its own
     * thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    public boolean field_1743;

    public boolean method_53466() {
        return true;
    }

    public class_824 method_31975() {
        return new class_824();
    }

    private final class_1041 window = new class_1041();

    public class_1041 method_22683() {
        return window;
    }

    public class_757 field_1773;

    public class_1060 method_1531() {
        return null;
    }
}
