/*
 * Reads class_1046's field_5210 as a File. The getter is marked @Nullable, so callers must handle
 * a null result.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.io.File;

import net.minecraft.class_1046;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1046.class)
public interface HttpTextureAccessor {
    @Nullable
    @Accessor("field_5210")
    File polydium$file();
}
