/* Stand-in for the back-port's ColorTargetState (a renderer type: plain). */
package org.melmevik.polydium.vulkan.compat;

public class ColorTargetState {
}
