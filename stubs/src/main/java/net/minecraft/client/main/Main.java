/* Stand-in for Minecraft's Main (26.x names, plain). */
package net.minecraft.client.main;

public class Main {
}
