/* Stand-in for com.mojang.blaze3d.platform.DepthTestFunction (plain). */
package com.mojang.blaze3d.platform;

public class DepthTestFunction {
}
