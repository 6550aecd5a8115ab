/* Stand-in for Minecraft's class_9998 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9998 {
    public class_1799 field_55309;
    public class_1799 field_53418;
    public class_1799 field_53419;
    public class_1799 field_53420;
    public class_10444 field_55305;
    public class_10444 field_55307;
    public class_10444 field_53467;
    public Object field_55315;
}
