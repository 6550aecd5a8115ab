/* Stand-in for Minecraft's SubmitNode (26.x names, plain). */
package net.minecraft.client.renderer.feature.submit;

public class SubmitNode {
}
