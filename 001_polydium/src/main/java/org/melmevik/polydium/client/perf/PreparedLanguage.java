/*
 * Carries the result of preparing language data during a resource reload. Either the maps, stack,
 * right-to-left flag and class_1078 are set, or failure holds the RuntimeException raised while
 * preparing them.
 */
package org.melmevik.polydium.client.perf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_1077;
import net.minecraft.class_1078;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;

/**
 * Language state prepared during a resource reload, or the failure that occurred while preparing it.
 */
public record PreparedLanguage(
        Map<String, class_1077> languages,
        List<String> languageStack,
        boolean defaultRightToLeft,
        class_1078 language,
        RuntimeException failure
) {
    /**
     * The reload takes separate prepare and apply executors and completes with no value.
     */
    public interface Access {
        CompletableFuture<Void> polydium$reload(
                class_3302.class_4045 prepareState,
                class_3300 manager,
                Executor prepareExecutor,
                Executor applyExecutor,
                class_3695 profiler
        );
    }
}
