/* Stand-in for Minecraft's GuiRenderState (1.21.x intermediary names, plain): keeps what is submitted. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11246 {
    public final List<class_11244> submitted = new ArrayList<>();

    public void method_70919(class_11244 element) {
        submitted.add(element);
    }
}
