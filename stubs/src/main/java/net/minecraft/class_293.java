/* Stand-in for Minecraft's VertexFormat (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_293 {
    public enum class_5596 {
        field_27382
    }

    public enum class_5595 {
        field_27372(2), field_27373(4);

        public final int field_27375;

        class_5595(int size) {
            this.field_27375 = size;
        }
    }
}
