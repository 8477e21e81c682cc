// Stand-in for Minecraft's PlayerScoreEntry: one score holder's score on an objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormat) {
    /** Holders whose name starts with '#' are kept off the display. */
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public MutableComponent formatValue(NumberFormat fallback) {
        return (numberFormat != null ? numberFormat : fallback).format(value);
    }
}
