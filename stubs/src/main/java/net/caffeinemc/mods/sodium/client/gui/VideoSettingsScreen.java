/* Stand-in for Sodium's VideoSettingsScreen (plain). */
package net.caffeinemc.mods.sodium.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class VideoSettingsScreen extends class_437 {
    private VideoSettingsScreen() {
        super(class_2561.method_43470("Video Settings"));
    }

    /**
     * Ignores parent here, while Sodium's keeps it to return to.
     */
    public static class_437 createScreen(class_437 parent) {
        return new VideoSettingsScreen();
    }
}
