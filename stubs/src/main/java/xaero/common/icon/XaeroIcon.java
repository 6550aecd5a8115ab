/* Stand-in for Xaero's XaeroIcon (plain). */
package xaero.common.icon;

public class XaeroIcon {
}
