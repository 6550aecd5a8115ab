/* Stand-in for Minecraft's EntityDataAccessor (26.x names, plain). */
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
