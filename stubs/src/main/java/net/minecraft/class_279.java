/* Stand-in for Minecraft's PostEffectProcessor (1.21.x intermediary names, plain); it is the 26.x PostChain, so one chain serves both names. */
package net.minecraft;

public class class_279 extends net.minecraft.client.renderer.PostChain {
}
