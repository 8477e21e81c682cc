// Stand-in for Minecraft's Scoreboard: objectives, their scores, the teams of score holders and the display slots.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();

    public Objective addObjective(Component displayName) {
        Objective objective = new Objective(this, displayName);
        scores.put(objective, new ArrayList<>());
        return objective;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayed.remove(slot);
        else displayed.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    public void setScore(Objective objective, String owner, int value, PlayerTeam team) {
        // Each call appends a new entry, so setting the same holder twice lists it twice, while
        // Minecraft keeps one score for each holder and objective.
        scores.get(objective).add(new PlayerScoreEntry(owner, value, null, null));
        teams.put(owner, team);
    }

    public List<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return List.copyOf(scores.getOrDefault(objective, List.of()));
    }

    public PlayerTeam getPlayersTeam(String owner) {
        return teams.get(owner);
    }
}
