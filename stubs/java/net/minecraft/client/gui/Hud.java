// Stand-in for Minecraft's HUD: chat, action bar (overlay message), titles, the scoreboard sidebar and the held
// item's name, drawn each frame.
package net.minecraft.client.gui;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class Hud {
    /** The vanilla sidebar order: higher scores first, then by holder name. */
    public static final Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER = Comparator.comparingInt(PlayerScoreEntry::value)
            .reversed().thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    private final Minecraft minecraft;
    private final ChatComponent chat;
    private Component overlayMessage;
    private Component title;
    private Component subtitle;

    public Hud(Minecraft minecraft, ChatComponent chat) {
        this.minecraft = minecraft;
        this.chat = chat;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /**
     * The animate flag is ignored here and the message stays until it is replaced, while Minecraft
     * uses the flag to cycle the colour and fades the action bar out after a few seconds.
     */
    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
    }

    /**
     * No fade-in, stay or fade-out times apply in this stub, so the title shows on every render
     * until clearTitles, unlike Minecraft.
     */
    public void setTitle(Component value) {
        title = value;
    }

    public void setSubtitle(Component value) {
        subtitle = value;
    }

    public void clearTitles() {
        title = null;
        subtitle = null;
    }

    /**
     * The chat is not drawn from here, unlike Minecraft's HUD render, because this stub's
     * ChatComponent prints each message when it is added.
     */
    public void render(GuiGraphicsExtractor graphics) {
        if (minecraft.level != null) {
            Objective objective = minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
            if (objective != null) {
                graphics.label("sidebar");
                displayScoreboardSidebar(graphics, objective);
            }
        }
        if (overlayMessage != null) {
            graphics.label("actionbar");
            renderOverlayMessage(graphics, overlayMessage);
        }
        if (title != null) {
            graphics.label("title");
            renderTitle(graphics, title);
        }
        if (minecraft.player != null && !minecraft.player.getMainHandItem().isEmpty()) {
            graphics.label("held");
            renderSelectedItemName(graphics, minecraft.player.getMainHandItem().getHoverName());
        }
    }

    private void renderOverlayMessage(GuiGraphicsExtractor graphics, Component message) {
        graphics.text(minecraft.font, message.getVisualOrderText(), 0, graphics.guiHeight() - 68, -1, true);
    }

    private void renderTitle(GuiGraphicsExtractor graphics, Component shown) {
        graphics.text(minecraft.font, shown.getVisualOrderText(), 0, graphics.guiHeight() / 2 - 20, -1, true);
        if (subtitle != null) {
            graphics.label("subtitle");
            graphics.text(minecraft.font, subtitle.getVisualOrderText(), 0, graphics.guiHeight() / 2, -1, true);
        }
    }

    private void renderSelectedItemName(GuiGraphicsExtractor graphics, Component name) {
        graphics.text(minecraft.font, name.getVisualOrderText(), 0, graphics.guiHeight() - 59, -1, true);
    }

    /** The vanilla sidebar: the title, then each visible score holder's team-formatted name and its score. */
    private void displayScoreboardSidebar(GuiGraphicsExtractor graphics, Objective objective) {
        Scoreboard board = objective.getScoreboard();
        // All sidebar text is drawn at 0,0 in this stub, while Minecraft lays the sidebar out at
        // the right edge with the scores right-aligned.
        graphics.text(minecraft.font, objective.getDisplayName().getVisualOrderText(), 0, 0, -1, false);
        List<PlayerScoreEntry> entries = board.listPlayerScores(objective).stream().filter(entry -> !entry.isHidden())
                .sorted(SCORE_DISPLAY_ORDER).limit(15).toList();
        for (PlayerScoreEntry entry : entries) {
            Component name = PlayerTeam.formatNameForTeam(board.getPlayersTeam(entry.owner()), entry.ownerName());
            graphics.text(minecraft.font, name.getVisualOrderText(), 0, 0, -1, false);
            graphics.text(minecraft.font, entry.formatValue(objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT))
                    .getVisualOrderText(), 0, 0, -1, false);
        }
    }
}
