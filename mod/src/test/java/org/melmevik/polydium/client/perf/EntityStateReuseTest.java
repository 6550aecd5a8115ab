/*
 * Checks that EntityStateReuse.create gives an entity back the render state it kept from an
 * earlier begin/end pass, and builds a new one in other cases. The Sheep holder keeps the kept
 * state, its owner and its pass number in plain fields, which the reuse code reads and writes
 * through the Holder methods. The renderer helper wraps a supplier, so each createRenderState call
 * yields a new object. Passes are marked only by calling begin and then end, so the order of those
 * calls in the test decides what counts as reuse.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.SheepRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Render states are reused by their entity from one entity pass to the next. */
class EntityStateReuseTest {
    /**
     * Holder backed by plain fields, so the test can read the kept state directly, as the last
     * assertion does with other.state.
     */
    private static final class Sheep extends Entity implements EntityStateReuse.Holder {
        EntityRenderState state;
        /**
         * etf is only stored and returned here; the test never sets it.
         */
        Object owner, etf;
        int pass;

        public EntityRenderState polydium$reusedState() {
            return state;
        }

        public Object polydium$reusedStateOwner() {
            return owner;
        }

        public int polydium$reusedStatePass() {
            return pass;
        }

        public void polydium$setReusedState(EntityRenderState state, Object owner, int pass) {
            this.state = state;
            this.owner = owner;
            this.pass = pass;
        }

        public Object polydium$etfState() {
            return etf;
        }

        public void polydium$setEtfState(Object state) {
            etf = state;
        }
    }

    /**
     * Every createRenderState call goes to the supplier, so two renderers built from the same
     * constructor reference are still distinct owners.
     */
    private static <S extends EntityRenderState> EntityRenderer<Entity, S> renderer(java.util.function.Supplier<S> states) {
        return new EntityRenderer<>() {
            @Override
            public S createRenderState() {
                return states.get();
            }
        };
    }

    @Test
    void statesAreReusedOncePerPassByTheSameRenderer() {
        Sheep sheep = new Sheep();
        EntityRenderer<Entity, SheepRenderState> sheepRenderer = renderer(SheepRenderState::new);
        // No begin has been called yet, so create does not reuse and two calls give two different
        // objects.
        EntityRenderState outside = EntityStateReuse.create(sheepRenderer, sheep);
        assertNotSame(outside, EntityStateReuse.create(sheepRenderer, sheep), "outside an entity pass");
        EntityStateReuse.begin();
        EntityRenderState first = EntityStateReuse.create(sheepRenderer, sheep);
        first.nameTag = Component.literal("Jeb");
        first.distanceToCameraSq = 12;
        // Within one pass a second create for the same entity gets a new state, so two states used
        // in the same pass never alias.
        assertNotSame(first, EntityStateReuse.create(sheepRenderer, sheep), "a second state in the same pass");
        EntityStateReuse.end();
        EntityStateReuse.begin();
        // Only the second and third passes are compared, so reuse across passes is pinned without
        // fixing which of the first pass's two states was kept.
        EntityRenderState reused = EntityStateReuse.create(sheepRenderer, sheep);
        EntityStateReuse.end();
        EntityStateReuse.begin();
        EntityRenderState again = EntityStateReuse.create(sheepRenderer, sheep);
        assertSame(reused, again, "kept from pass to pass");
        // A kept state must not carry values from an earlier pass, so on the returned object
        // nameTag is null and distanceToCameraSq is 0.0.
        assertNull(again.nameTag);
        assertEquals(0.0, again.distanceToCameraSq);
        // The kept state belongs to the renderer that made it, so a different renderer for the
        // same entity gets its own state.
        assertNotSame(again, EntityStateReuse.create(renderer(SheepRenderState::new), sheep), "another renderer");
        Sheep other = new Sheep();
        // A plain EntityRenderState is not stored on the holder, as the message says, so
        // other.state stays null.
        EntityStateReuse.create(renderer(EntityRenderState::new), other);
        assertNull(other.state, "only states that can be reset are kept");
        EntityStateReuse.end();
    }
}
