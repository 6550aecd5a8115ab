/* Stand-in for Xaero's RadarIconManager (plain). */
package xaero.hud.minimap.radar.icon;

public class RadarIconManager {
    public static final xaero.common.icon.XaeroIcon DOT = new xaero.common.icon.XaeroIcon();
}
