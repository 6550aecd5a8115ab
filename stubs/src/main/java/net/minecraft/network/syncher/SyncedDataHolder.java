/* Stand-in for Minecraft's SyncedDataHolder (26.x names, plain). */
package net.minecraft.network.syncher;

public class SyncedDataHolder {
}
