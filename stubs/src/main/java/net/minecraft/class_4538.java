/* Stand-in for Minecraft's LevelReader (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_4538 {
    int method_22339(class_2338 pos);

    default class_2874 method_8597() {
        return null;
    }
}
