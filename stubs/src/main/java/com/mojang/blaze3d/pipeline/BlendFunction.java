/* Stand-in for com.mojang.blaze3d.pipeline.BlendFunction (plain). */
package com.mojang.blaze3d.pipeline;

public class BlendFunction {
}
