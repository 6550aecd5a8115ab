/* Stand-in for xaero.map.region.LeveledRegion (plain). */
package xaero.map.region;

public class LeveledRegion<T> {
}
