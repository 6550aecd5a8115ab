/* Stand-in for Minecraft's audio Library (plain). */
package com.mojang.blaze3d.audio;

public class Library {
    public void cleanup() {
    }
}
