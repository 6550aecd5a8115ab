/* Stand-in for Minecraft's ConfirmScreen (intermediary class_410, plain). */
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer field_2403;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.field_2403 = callback;
    }

    /**
     * Ignores both button labels, which Minecraft's ConfirmScreen shows.
     */
    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        this(callback, title, message);
    }
}
