/* Stand-in for org.melmevik.polydium.mixin.client.perf.ChestLidHolderAccessor (plain). */
package org.melmevik.polydium.mixin.client.perf;

public class ChestLidHolderAccessor {
}
