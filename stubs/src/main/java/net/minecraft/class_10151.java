/* Stand-in for Minecraft's ShaderLoader (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_10151 {
    public static class class_10153 {
    }
}
