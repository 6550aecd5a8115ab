/* Stand-in for org.melmevik.polydium.mixin.client.perf.BaseSpawnerSpinAccessor (plain). */
package org.melmevik.polydium.mixin.client.perf;

public class BaseSpawnerSpinAccessor {
}
