package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import org.junit.jupiter.api.Test;

/** DeferredCall finds the refs an operation captured and opens them only for the deferred call. */
class LegacyDeferredCallTest {
    /** Laid out as MixinExtras' generated refs are: a private state byte, 0 while the ref may be used. */
    static final class Ref implements LocalRef<String> {
        private byte state = 1;
        private String value;

        Ref(String value) {
            this.value = value;
        }

        public String get() {
            check();
            return value;
        }

        public void set(String value) {
            check();
            this.value = value;
        }

        private void check() {
            if (state != 0) throw new IllegalStateException("state " + state);
        }
    }

    record Holder(Ref ref) {
    }

    @Test
    void opensCapturedRefsForTheCallOnlyAndDisposesThemAfter() throws Exception {
        Ref direct = new Ref("a");
        Ref inArray = new Ref("b");
        Ref nested = new Ref("c");
        Ref[] array = {inArray};
        Operation<String> inner = args -> nested.get();
        Operation<String> operation = args -> direct.get() + array[0].get() + inner.call() + args[0];

        DeferredCall<String> call = new DeferredCall<>(operation);
        assertEquals("abcx", call.call("x"));
        assertThrows(IllegalStateException.class, direct::get);
        assertThrows(IllegalStateException.class, inArray::get);
        assertThrows(IllegalStateException.class, nested::get);

        // A throwing operation still leaves its refs disposed.
        Ref thrown = new Ref("t");
        DeferredCall<Void> failing = new DeferredCall<>(args -> {
            thrown.set("u");
            throw new ArithmeticException();
        });
        assertThrows(ArithmeticException.class, () -> failing.call());
        assertThrows(IllegalStateException.class, thrown::get);

        // Refs inside other captured objects are not searched.
        Holder holder = new Holder(new Ref("h"));
        assertThrows(IllegalStateException.class, () -> new DeferredCall<String>(args -> holder.ref().get()).call());
    }
}
