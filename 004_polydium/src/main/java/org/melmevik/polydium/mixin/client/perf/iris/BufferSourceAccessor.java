/*
 * Exposes two fields of class_4597.class_4598 to mixin code: the map from class_1921 keys to
 * started class_287 builders, and a setter for the last shared type.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4597.class_4598.class)
public interface BufferSourceAccessor {
    @Accessor("field_52157")
    Map<class_1921, class_287> polydium$startedBuilders();

    @Accessor("field_52158")
    void polydium$setLastSharedType(class_1921 t);
}
