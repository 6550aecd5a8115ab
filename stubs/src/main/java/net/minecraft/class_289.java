/* Stand-in for Minecraft's class_289 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_289 {
    public class_287 method_60827(class_293.class_5596 mode, class_293 format) {
        return new class_287();
    }
}
