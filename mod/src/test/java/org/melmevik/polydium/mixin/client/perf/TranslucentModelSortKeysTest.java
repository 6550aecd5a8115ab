/*
 * Calls MixinTranslucentModelSortKeys' polydium$sortByCachedDistance through reflection, passing
 * null for both the comparator and the operation, so the order comes from the mixin's own keys
 * alone. It checks farthest-first order with stable ties, a nine-entry list sorted after a
 * four-entry one on the same instance, and a single entry left in place.
 */
package org.melmevik.polydium.mixin.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.SubmitNodeStorage.TranslucentModelSubmit;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Translucent model submits are sorted farthest first on cached distance keys. */
class TranslucentModelSortKeysTest {
    @Test
    void sortsFarthestFirstAndKeepsTheOriginalOrderOfTies() throws Exception {
        // One instance serves all three calls, so the key storage sized for four entries has to
        // grow for nine.
        MixinTranslucentModelSortKeys sorter = new MixinTranslucentModelSortKeys();
        Method sort = MixinTranslucentModelSortKeys.class.getDeclaredMethod("polydium$sortByCachedDistance",
                List.class, Comparator.class, Operation.class);
        sort.setAccessible(true);

        // Distances from the origin: near 1, far 3, tieA 2 and tieB 2.
        TranslucentModelSubmit<Object> near = new TranslucentModelSubmit<>(new Vector3f(1, 0, 0));
        TranslucentModelSubmit<Object> far = new TranslucentModelSubmit<>(new Vector3f(0, 0, -3));
        TranslucentModelSubmit<Object> tieA = new TranslucentModelSubmit<>(new Vector3f(0, 2, 0));
        TranslucentModelSubmit<Object> tieB = new TranslucentModelSubmit<>(new Vector3f(-2, 0, 0));
        // tieA comes before tieB here, so a stable sort must keep that order between them.
        List<TranslucentModelSubmit<?>> submits = new ArrayList<>(List.of(near, tieA, far, tieB));
        sort.invoke(sorter, submits, null, null);
        assertEquals(List.of(far, tieA, tieB, near), submits);

        // a larger list later reuses the grown key array and still sorts every entry
        List<TranslucentModelSubmit<?>> more = new ArrayList<>();
        for (int i = 0; i < 9; i++) more.add(new TranslucentModelSubmit<>(new Vector3f(i, 0, 0)));
        sort.invoke(sorter, more, null, null);
        // x runs from 0 to 8, so farthest first puts 8 - i at index i.
        for (int i = 0; i < 9; i++) assertEquals(8 - i, (int) more.get(i).position().x());

        // a single submit is left as it is
        List<TranslucentModelSubmit<?>> one = new ArrayList<>(List.of(near));
        sort.invoke(sorter, one, null, null);
        assertEquals(List.of(near), one);
    }
}
