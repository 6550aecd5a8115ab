/* Stand-in for org.melmevik.polydium.mixin.client.perf.ChestLidControllerAccessor (plain). */
package org.melmevik.polydium.mixin.client.perf;

public class ChestLidControllerAccessor {
}
