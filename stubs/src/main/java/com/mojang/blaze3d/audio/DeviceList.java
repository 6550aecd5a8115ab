/* Stand-in for Minecraft's DeviceList (plain). */
package com.mojang.blaze3d.audio;

public class DeviceList {
}
