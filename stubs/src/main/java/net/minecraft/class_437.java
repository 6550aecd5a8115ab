/* Stand-in for Minecraft's Screen (intermediary class_437, plain). */
package net.minecraft;

public class class_437 {
    protected final class_2561 field_22785;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
