/* Stand-in for Minecraft's CommandBuildContext (plain). */
package net.minecraft.commands;

public interface CommandBuildContext {
}
