/* Stand-in for Sodium's ExternalPageBuilder (plain). */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public interface ExternalPageBuilder {
    ExternalPageBuilder setName(class_2561 name);

    ExternalPageBuilder setScreenConsumer(Consumer<class_437> opener);
}
