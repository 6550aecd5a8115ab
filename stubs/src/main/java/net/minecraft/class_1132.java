/* Stand-in for Minecraft's IntegratedServer (intermediary class_1132, plain). */
package net.minecraft;

public class class_1132 {
    public void method_3747(boolean waitForShutdown) {
    }
}
