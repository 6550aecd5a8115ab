/* Stand-in for Minecraft's class_4604 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4604 {

    public boolean method_23093(class_238 box) {
        return true;
    }
}
