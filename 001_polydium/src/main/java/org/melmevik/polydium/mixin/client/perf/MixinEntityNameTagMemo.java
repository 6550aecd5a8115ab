/*
 * Implements NameTagReuse.Memo on class_1297 with one remembered text of each kind. Each method
 * returns the stored instance when NameTagReuse.matches accepts the new component; otherwise it
 * stores what NameTagReuse.remembered returns.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1297;
import net.minecraft.class_2561;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Remembers the entity's last name tag and score text and hands back the
// remembered instance while NameTagReuse considers the new one a match.
@Mixin(class_1297.class)
public abstract class MixinEntityNameTagMemo implements NameTagReuse.Memo {

    @Unique private class_2561 polydium$nameTag;
    @Unique private class_2561 polydium$scoreText;

    @Override
    public class_2561 polydium$reuseNameTag(class_2561 component) {
        if (NameTagReuse.matches(this.polydium$nameTag, component)) return this.polydium$nameTag;
        this.polydium$nameTag = NameTagReuse.remembered(component);
        // If remembered gives null, the caller gets the new component back, and the next call
        // compares against null.
        return this.polydium$nameTag != null ? this.polydium$nameTag : component;
    }

    @Override
    public class_2561 polydium$reuseScoreText(class_2561 component) {
        if (NameTagReuse.matches(this.polydium$scoreText, component)) return this.polydium$scoreText;
        this.polydium$scoreText = NameTagReuse.remembered(component);
        return this.polydium$scoreText != null ? this.polydium$scoreText : component;
    }
}
