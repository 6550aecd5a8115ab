/*
 * Declares the Polydium performance config, saved to polydium.json, whose option tree is built by
 * collecting the fields of a fresh PolydiumToggles instance.
 */
package org.melmevik.polydium.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.collect.impl.OneConfigCollector

object PolydiumConfig : Config("polydium.json", "Polydium", Config.Category.PERFORMANCE) {
	override fun makeTree(): Tree = Tree.tree(id).also {
		OneConfigCollector().handle(it, PolydiumToggles(), 0)
	}
}
