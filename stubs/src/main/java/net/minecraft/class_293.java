/* Stand-in for Minecraft's VertexFormat (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_293 {
    public enum class_5596 {
        field_27382
    }
}
