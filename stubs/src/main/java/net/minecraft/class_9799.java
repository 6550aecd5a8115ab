/* Stand-in for Minecraft's ByteBufferBuilder (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9799 {
    public long method_60808(int bytes) {
        return 0L;
    }
}
