/* Stand-in for Minecraft's class_2338 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2338 {
    public int method_10263() {
        return 0;
    }

    public int method_10264() {
        return 0;
    }

    public int method_10260() {
        return 0;
    }

    public long method_10063() {
        return 0L;
    }

    public static class class_2339 extends class_2338 {
        public class_2339 method_10103(int x, int y, int z) {
            return this;
        }

        public class_2339 method_25505(class_2338 pos, class_2350 direction) {
            return this;
        }
    }
}
