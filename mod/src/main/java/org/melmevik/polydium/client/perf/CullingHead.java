package org.melmevik.polydium.client.perf;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A living entity's head-slot stack as its culling box needs it: a dragon head (which enlarges the
 * box) or the empty stack. The entity's equipment pushes the value whenever the head slot changes,
 * so the renderer reads a field instead of looking the slot up each frame.
 */
public interface CullingHead {
    /**
     * Per entity class: whether its head slot is read through the equipment, that is, no class
     * between it and the living entity overrides the slot lookup.
     */
    ClassValue<Boolean> PLAIN_HEAD_SLOT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> current = type; current != null && current != LivingEntity.class; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (method.getParameterCount() == 1
                        && (method.getName().equals("getItemBySlot") || method.getName().equals("method_6118"))) {
                        return false;
                    }
                }
            }
            return true;
        }
    };

    /** The tracked head, or null when none was ever pushed. */
    ItemStack polydium$getCullingHead();

    void polydium$setCullingHead(ItemStack head);

    /** Equipment that pushes its head slot to one owner. */
    interface Tracker {
        void polydium$trackFor(CullingHead owner);
    }
}
