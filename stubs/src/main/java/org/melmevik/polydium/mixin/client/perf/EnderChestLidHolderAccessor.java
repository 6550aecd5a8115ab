/* Stand-in for org.melmevik.polydium.mixin.client.perf.EnderChestLidHolderAccessor (plain). */
package org.melmevik.polydium.mixin.client.perf;

public class EnderChestLidHolderAccessor {
}
