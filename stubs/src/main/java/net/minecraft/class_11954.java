/* Stand-in for Minecraft's BlockEntityRenderState (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11954 {
}
