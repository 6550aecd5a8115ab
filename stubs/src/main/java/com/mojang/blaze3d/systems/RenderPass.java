/* Stand-in for com.mojang.blaze3d.systems.RenderPass (plain). */
package com.mojang.blaze3d.systems;

public class RenderPass {
}
