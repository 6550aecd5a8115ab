/*
 * Keeps the last name tag and score text seen for each entity. While NameTagReuse.matches accepts
 * the new value, the stored instance is handed back, so repeated calls can keep returning the same
 * Component objects. The two slots are independent and work the same way.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Returns the previous name tag and score text instances when the new ones match them. */
@Mixin(Entity.class)
public abstract class MixinEntityNameTagMemo implements NameTagReuse.Memo {
    @Unique
    private Component polydium$nameTag;

    @Unique
    private Component polydium$scoreText;

    @Override
    public Component polydium$reuseNameTag(Component nameTag) {
        // The stored value is passed first; it stays null until remembered has returned a non-null
        // component.
        if (NameTagReuse.matches(this.polydium$nameTag, nameTag)) {
            return this.polydium$nameTag;
        }
        // On a mismatch the slot takes whatever remembered returns. If that is null, the slot is
        // cleared and the caller's own component is returned unchanged.
        this.polydium$nameTag = NameTagReuse.remembered(nameTag);
        return this.polydium$nameTag != null ? this.polydium$nameTag : nameTag;
    }

    @Override
    public Component polydium$reuseScoreText(Component scoreText) {
        if (NameTagReuse.matches(this.polydium$scoreText, scoreText)) {
            return this.polydium$scoreText;
        }
        this.polydium$scoreText = NameTagReuse.remembered(scoreText);
        return this.polydium$scoreText != null ? this.polydium$scoreText : scoreText;
    }
}
