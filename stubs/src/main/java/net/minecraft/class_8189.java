/* Stand-in for Minecraft's class_8189 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_8189 implements class_827<class_2586, Object> {
}
