/* Stand-in for Minecraft's SkyRenderState (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_12076 {
    public class_2874.class_12326 field_64464 = class_2874.class_12326.field_64386;
}
