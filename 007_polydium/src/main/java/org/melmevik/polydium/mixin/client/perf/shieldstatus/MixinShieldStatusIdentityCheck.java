/*
 * Wraps the Object.toString call inside the shield-status mod's prepareItemElements handler that
 * is merged into GuiRenderer. When the argument is a List, the text is reduced to "shield" or ""
 * and cached by list contents, so equal lists on later frames skip building the string. Any other
 * argument goes straight to the original call.
 */
package org.melmevik.polydium.mixin.client.perf.shieldstatus;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

 @Mixin(value = GuiRenderer.class, priority = 1500)
 public class MixinShieldStatusIdentityCheck {

    /**
     * Class name that TargetHandler uses to find the merged handler.
     */
    @Unique
    private static final String POLYDIUM$MIXIN = "walksy.shieldstatus.mixin.GuiRendererMixin";

    /**
     * Once 512 entries are stored, the whole map is cleared before the next insert, so it never
     * holds more than 512.
     */
    @Unique
    private static final int POLYDIUM$MAX_CACHED = 512;

    /**
     * Keys are list copies that are looked up by List equality; the map is static and is not
     * synchronized.
     */
    @Unique
    private static final Map<Object, String> polydium$identityText = new HashMap<>();

    /**
     * With require and expect at 0, a missing handler or a handler with no matching call applies
     * nothing and raises no error.
     */
    @TargetHandler(mixin = POLYDIUM$MIXIN, name = "prepareItemElements")
    @WrapOperation(
       method = "@MixinSquared:Handler",
       at = @At(value = "INVOKE", target = "Ljava/lang/Object;toString()Ljava/lang/String;"),
       require = 0,
       expect = 0
    )
    private String polydium$cachedShieldCheck(Object identity, Operation<String> original) {
      if (identity instanceof List<?> elements) {
        String cached = polydium$identityText.get(elements);
        if (cached != null) {
          return cached;
        }

        // Only whether the text mentions "shield" matters, so cache that instead of the full string.
        String text = original.call(identity).contains("shield") ? "shield" : "";
        if (polydium$identityText.size() >= POLYDIUM$MAX_CACHED) {
          polydium$identityText.clear();
        }
        // The key is a copy, so later changes to the caller's list cannot change a stored key's
        // hash.
        polydium$identityText.put(new ArrayList<>(elements), text);
        return text;
      }

      return original.call(identity);
    }
 }
