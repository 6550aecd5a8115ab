/*
 * Defines the Polydium settings object, which rebuilds the cached borderless capture surface when
 * one option changes and collects its option tree from a new PolydiumToggles instance.
 */
package org.melmevik.polydium.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.collect.impl.OneConfigCollector
import org.melmevik.polydium.compat.CwbBorderlessPresent

/**
 * OneConfig-backed Polydium settings, stored in `polydium.json`.
 */
object PolydiumConfig : Config("polydium.json", "Polydium", Config.Category.PERFORMANCE) {

    /**
     * Kotlin runs this once, on the object's first access.
     */
    init {
        // Invalidate the cached capture surface whenever the borderless capture option changes.
        addCallback("captureFriendlyBorderless") { CwbBorderlessPresent.invalidateSurface() }
    }

    // Builds the tree from the options declared in PolydiumToggles.
    override fun makeTree(): Tree = Tree.tree(id).also {
        // Each makeTree call collects from a fresh PolydiumToggles.
        OneConfigCollector().handle(it, PolydiumToggles(), 0)
    }
}
