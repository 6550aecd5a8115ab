/* Stand-in for Minecraft's DefaultVertexFormat (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_290 {
    /**
     * Empty formats, lacking Minecraft's vertex element layouts.
     */
    public static final VertexFormat field_60033 = new VertexFormat();

    public static final VertexFormat field_1576 = new VertexFormat();
    public static final VertexFormat field_1585 = new VertexFormat();
    public static final VertexFormat field_1592 = new VertexFormat();

    public static final class_293 field_1584 = new class_293();

    public static final VertexFormat field_1575 = new VertexFormat();
}
