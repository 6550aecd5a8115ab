/*
 * Carries the outcome of preparing language data during a reload. This is the language table, the
 * language stack, the default text direction and the built ClientLanguage, or else the
 * RuntimeException raised while preparing them.
 */
package org.melmevik.polydium.client.perf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

/// Language state prepared during a reload, or the failure that occurred while preparing it.
public record PreparedLanguage(
    Map<String, LanguageInfo> languages,
    List<String> languageStack,
    boolean defaultRightToLeft,
    ClientLanguage language,
    RuntimeException failure
) {
    /**
     * Provides a reload entry point that takes a preparation barrier, resource manager and
     * background and game executors.
     */
    public interface Access {
        CompletableFuture<Void> polydium$reload(
            PreparableReloadListener.PreparationBarrier barrier,
            ResourceManager registry,
            Executor backgroundExecutor,
            Executor gameExecutor
        );
    }
}
