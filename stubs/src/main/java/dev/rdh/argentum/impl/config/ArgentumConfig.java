/* Stand-in for Argentum's config (plain). */
package dev.rdh.argentum.impl.config;

public class ArgentumConfig {
    public boolean directRendering;
}
