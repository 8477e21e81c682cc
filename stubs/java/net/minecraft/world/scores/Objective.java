// Stand-in for Minecraft's Objective: a named score list with its display name.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public final class Objective {
    private final Scoreboard scoreboard;
    private final Component displayName;

    Objective(Scoreboard scoreboard, Component displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        // This always returns the fallback, while Minecraft uses the objective's own format when
        // one is set.
        return fallback;
    }
}
