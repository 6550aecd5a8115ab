/* Stand-in for Minecraft's class_11938 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.Queue;

public class class_11938<P> {
    public Queue<P> method_74290() {
        return null;
    }
}
