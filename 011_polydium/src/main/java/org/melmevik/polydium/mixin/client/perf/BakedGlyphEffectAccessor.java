package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_382;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a glyph effect rectangle's corners, depth and color, so a shifted
 * and darkened copy of it can be built for the shadow.
 */
@Mixin(class_382.class_328.class)
public interface BakedGlyphEffectAccessor {
    @Accessor("field_2008") float polydium$x0();
    @Accessor("field_2007") float polydium$y0();
    @Accessor("field_2006") float polydium$x1();
    @Accessor("field_2005") float polydium$y1();
    @Accessor("field_20911") float polydium$depth();
    @Accessor("field_2004") float polydium$r();
    @Accessor("field_2003") float polydium$g();
    @Accessor("field_2010") float polydium$b();
    @Accessor("field_2009") float polydium$a();
}
