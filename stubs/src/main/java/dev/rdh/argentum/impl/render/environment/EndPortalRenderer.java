/* Stand-in for Argentum's end portal renderer (plain; the code only names it as a mixin target). */
package dev.rdh.argentum.impl.render.environment;

public class EndPortalRenderer {
}
