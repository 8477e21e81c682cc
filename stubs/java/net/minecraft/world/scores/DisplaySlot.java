// Stand-in for Minecraft's DisplaySlot: where an objective is shown.
package net.minecraft.world.scores;

/**
 * Minecraft's team-coloured sidebar slots are left out here.
 */
public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
