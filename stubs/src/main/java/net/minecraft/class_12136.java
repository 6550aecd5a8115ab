/* Stand-in for Minecraft's class_12136, the sampler cache (intermediary name, 1.21.x line; plain). */
package net.minecraft;

public class class_12136 {
    public void method_75292() {
    }
}
