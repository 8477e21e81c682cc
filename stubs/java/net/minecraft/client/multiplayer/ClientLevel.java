// Stand-in for Minecraft's ClientLevel: the world the player is in; only its scoreboard is read.
package net.minecraft.client.multiplayer;

import net.minecraft.world.scores.Scoreboard;

public final class ClientLevel {
    private final Scoreboard scoreboard = new Scoreboard();

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
