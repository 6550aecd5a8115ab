/* Stand-in for Minecraft's Std140Builder (plain). */
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}
