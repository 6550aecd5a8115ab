/* Stand-in for Minecraft's DimensionType (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2874 {
    /* The kind of sky a dimension has. */
    public enum class_12326 {
        field_64386,
        field_64387
    }
}
