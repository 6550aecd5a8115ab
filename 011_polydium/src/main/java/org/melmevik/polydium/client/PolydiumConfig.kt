/*
 * Builds the OneConfig tree for the polydium.json config under this config's id, filled with
 * options from a PolydiumToggles instance.
 */
package org.melmevik.polydium.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.collect.impl.OneConfigCollector

/**
 * OneConfig-managed configuration for Polydium. The actual toggles live in
 * [PolydiumToggles]; this class just hosts them in the OneConfig JSON file.
 */
public object PolydiumConfig : Config("polydium.json", "Polydium", Config.Category.PERFORMANCE) {
    override fun makeTree(): Tree {
        val tree = Tree.tree(id)
        // Each makeTree call creates a new PolydiumToggles instance, and the collector adds its
        // options to the root tree before that tree is returned.
        OneConfigCollector().handle(tree, PolydiumToggles(), 0)
        return tree
    }
}
