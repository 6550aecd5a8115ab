/* Stand-in for Minecraft's ByteBufferBuilder (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9799 implements AutoCloseable {
    public long method_60808(int size) {
        return 0L;
    }

    public class_9799() {
    }

    public class_9799(int capacity) {
    }

    public void close() {
    }
}
