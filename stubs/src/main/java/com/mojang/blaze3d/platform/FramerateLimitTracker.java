/* Stand-in for Minecraft's FramerateLimitTracker (plain). */
package com.mojang.blaze3d.platform;

public class FramerateLimitTracker {
}
