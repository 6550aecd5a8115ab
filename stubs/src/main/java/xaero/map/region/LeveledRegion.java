/* Stand-in for Xaero's World Map's LeveledRegion (plain). */
package xaero.map.region;

public class LeveledRegion<T> {
}
