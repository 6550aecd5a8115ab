/*
 * Reuses render states across render passes. begin() turns reuse on and numbers the pass, and
 * end() turns it off. Between those calls, create() returns the state stored on the entity if the
 * same renderer made it and it was not used yet this pass. Otherwise create() builds a new state
 * and stores it if its exact class is resettable. Each decision is passed to EtfStateReuse.expect,
 * so ETF's state follows the same reuse. Every entity passed to create() must implement Holder.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmorStandRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.entity.state.SheepRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Reuses an entity's render state across render passes instead of allocating a new one each time.
 * Only states of the exact classes in {@link #RESETTABLES} are kept on the entity; a kept state is
 * reused at most once per pass and only by the renderer that created it.
 */
public final class EntityStateReuse {
    private static final Set<Class<?>> RESETTABLES = Set.of(
            SlimeRenderState.class, SheepRenderState.class, VillagerRenderState.class,
            ItemEntityRenderState.class, ArmorStandRenderState.class);

    private static boolean active;
    /**
     * The pass number is only compared for equality, so wrapping around on overflow does no harm.
     */
    private static int pass;

    private EntityStateReuse() {}

    public static void begin() {
        // Off the render thread, begin() changes nothing, so create() keeps allocating new states.
        if (!RenderSystem.isOnRenderThread()) return;
        active = true;
        pass++;
        EtfStateReuse.install();
    }

    public static void end() {
        active = false;
        EtfStateReuse.clear();
    }

    public static EntityRenderState create(EntityRenderer<?, ?> renderer, Entity entity) {
        if (!active || !RenderSystem.isOnRenderThread()) return renderer.createRenderState();
        Holder holder = (Holder) entity;
        EntityRenderState state = holder.polydium$reusedState();
        // For example, a state stored in pass 5 is reused in pass 6 and restamped with 6. A second
        // create() for the same entity in pass 6 then finds 6 and builds a new state.
        if (state != null && holder.polydium$reusedStateOwner() == renderer && holder.polydium$reusedStatePass() != pass) {
            holder.polydium$setReusedState(state, renderer, pass);
            ((FabricRenderState) state).clearExtraData();
            // The reused state still holds last pass's values; these fields are reset here, while
            // the rest are expected to be overwritten by extraction.
            state.distanceToCameraSq = 0.0;
            // Reset the name tag fields, which extraction may leave untouched.
            state.nameTag = null;
            state.nameTagAttachment = null;
            state.scoreText = null;
            EtfStateReuse.expect(entity, true);
            return state;
        }
        state = renderer.createRenderState();
        // getClass() gives an exact-class match, so subclasses of the listed states are never
        // stored. A state of another class leaves any earlier stored state in place.
        if (RESETTABLES.contains(state.getClass())) {
            holder.polydium$setReusedState(state, renderer, pass);
            EtfStateReuse.expect(entity, false);
        }
        return state;
    }

    /**
     * Per-entity storage that create() and EtfStateReuse read and write: the reused state, the
     * renderer that owns it, the pass it was last used in, and the ETF state.
     */
    public interface Holder {
        EntityRenderState polydium$reusedState();

        Object polydium$reusedStateOwner();

        int polydium$reusedStatePass();

        void polydium$setReusedState(EntityRenderState state, Object owner, int pass);

        // The ETF state kept alongside the reused render state.
        Object polydium$etfState();

        void polydium$setEtfState(Object state);
    }
}
