/* Stand-in for Minecraft's class_11239 (1.21.x intermediary names, plain). */
package net.minecraft;

public abstract class class_11239<S> {
    protected class_11239(class_4597.class_4598 bufferSource) {
    }

    protected boolean method_72113(S state) {
        return false;
    }
}
