/* Stand-in for Minecraft's class_785 (1.21.x intermediary names, plain). */
package net.minecraft;

import org.joml.Vector3fc;

public class class_785 {
    public Object field_4232;
    public Vector3fc field_4228;
    public Vector3fc field_4231;
}
