/* Stand-in for Minecraft's class_3302 (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public interface class_3302 {
    interface class_4045 {
        <T> CompletableFuture<T> method_18352(T preparedObject);
    }
}
