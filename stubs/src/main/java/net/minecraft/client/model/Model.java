/* Stand-in for Minecraft's Model (26.x names, plain). */
package net.minecraft.client.model;

public class Model {
}
