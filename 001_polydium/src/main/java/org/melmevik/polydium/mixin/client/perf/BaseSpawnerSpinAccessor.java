/*
 * Gives read-only access to class_1917's double fields field_9161 and field_9159, and invokes its
 * method_8284 with a class_1937 and a class_2338, which returns a boolean. No setters are
 * generated, so these values cannot be changed through this interface.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1917;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1917.class)
public interface BaseSpawnerSpinAccessor {
    @Accessor("field_9161")
    double polydium$spin();

    @Accessor("field_9159")
    double polydium$oSpin();

    @Invoker("method_8284")
    boolean polydium$isNearPlayer(class_1937 level, class_2338 pos);
}
