/* Stand-in for the back-ported Vulkan backend's GLFWErrorCapture (a renderer: plain). */
package org.melmevik.polydium.vulkan.compat;

public class GLFWErrorCapture {
    public record Error(int code, String description) {
    }
}
