// Stand-in for Minecraft's PlayerTeam: a team's prefix and suffix around its members' names.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class PlayerTeam {
    private final Component prefix;
    private final Component suffix;

    public PlayerTeam(Component prefix, Component suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent result = Component.empty();
        // No team colour is applied to the name here, unlike Minecraft.
        return team == null ? result.append(name) : result.append(team.prefix).append(name).append(team.suffix);
    }
}
