/* Stand-in for org.melmevik.polydium.mixin.client.perf.GuiItemGlintPipelinesAccessor (plain). */
package org.melmevik.polydium.mixin.client.perf;

public class GuiItemGlintPipelinesAccessor {
}
