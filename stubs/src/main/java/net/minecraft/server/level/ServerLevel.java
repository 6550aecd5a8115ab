/* Stand-in for Minecraft's ServerLevel (26.x names, plain). */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final List<Player> players = new ArrayList<>();

    /**
     * Nothing in this stub fills the list.
     */
    public List<Player> players() {
        return players;
    }
}
