/*
 * Draws the scoreboard sidebar at the right edge of the screen, translating each entry's name and
 * wrapping it to a width limit. Up to 15 non-hidden entries are taken in the given order and
 * turned into rows. Only the first wrapped line of an entry carries its score. After the rows are
 * measured, a scale is chosen so that the panel fits vertically. The title band and the rows are
 * drawn under a pushed pose matrix.
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class SidebarRenderer {
    public static void render(GuiGraphicsExtractor graphics, Objective objective, TranslationManager manager,
                              Comparator<PlayerScoreEntry> order) {
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        Scoreboard board = objective.getScoreboard();
        NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        // The width limit is a third of the GUI width clamped to 50..200: a width of 480 gives
        // 160, and 900 gives 200.
        int maxWidth = Math.min(200, Math.max(50, graphics.guiWidth() / 3));
        int separatorWidth = font.width(": ");
        List<Row> rows = new ArrayList<>();
        // The limit counts entries before wrapping, so the number of rows can exceed 15.
        for (PlayerScoreEntry entry : board.listPlayerScores(objective).stream().filter(scoreEntry -> !scoreEntry.isHidden()).sorted(order).limit(15).toList()) {
            Component source = PlayerTeam.formatNameForTeam(board.getPlayersTeam(entry.owner()), entry.ownerName());
            Component translated = SidebarTranslations.line(source, manager);
            Component score = entry.formatValue(format);
            int scoreWidth = font.width(score);
            int reserved = scoreWidth == 0 ? 0 : scoreWidth + separatorWidth;
            // Math.max keeps the wrap width positive when the score alone is wider than maxWidth.
            List<Component> wrapped = StyledTextLayout.wrap(translated, font.getSplitter(), Math.max(1, maxWidth - reserved));
            for (int i = 0; i < wrapped.size(); i++) {
                rows.add(new Row(wrapped.get(i), i == 0 ? score : Component.empty(), font.width(wrapped.get(i)), i == 0 ? scoreWidth : 0));
            }
        }
        Component title = objective.getDisplayName();
        int titleWidth = font.width(title);
        int width = titleWidth;
        for (Row row : rows) width = Math.max(width, row.nameWidth() + (row.scoreWidth() == 0 ? 0 : row.scoreWidth() + separatorWidth));
        int lineHeight = font.lineHeight;
        // The rows plus the title line, plus 2 pixels of padding: 10 rows with a line height of 9
        // give 101.
        int height = (rows.size() + 1) * lineHeight + 2;
        // The scale only shrinks, and only when the height exceeds the GUI height minus 24: a GUI
        // height of 200 and a height of 224 give 176/224, about 0.79.
        float scale = Math.min(1.0F, (float) Math.max(1, graphics.guiHeight() - 24) / height);
        // x coordinates are negative offsets from the right edge after the translate below, and
        // the 3-pixel margin is divided by scale so that it stays 3 on screen.
        int right = -(int) Math.ceil(3.0F / scale);
        int left = right - width;
        // The panel sits a third of its height above the vertical centre, at least 6 units down.
        // The next line caps it so its bottom stays 6 units above the scaled screen bottom: a GUI
        // height of 240, a height of 101 and a scale of 1 give 86.
        int top = Math.max(6, (int) ((graphics.guiHeight() / 2.0F - height * scale / 3.0F) / scale));
        top = Math.min(top, Math.max(0, (int) (graphics.guiHeight() / scale) - height - 6));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(graphics.guiWidth(), 0.0F).scale(scale, scale);
            graphics.fill(left - 2, top - 1, right + 2, top + lineHeight, client.options.getBackgroundColor(0.4F));
            graphics.fill(left - 2, top + lineHeight, right + 2, top + height, client.options.getBackgroundColor(0.3F));
            graphics.text(font, title.getVisualOrderText(), left + (width - titleWidth) / 2, top, -1, false);
            int y = top + lineHeight;
            for (Row row : rows) {
                graphics.text(font, row.name().getVisualOrderText(), left, y, -1, false);
                graphics.text(font, row.score().getVisualOrderText(), right - row.scoreWidth(), y, -1, false);
                y += lineHeight;
            }
        } finally {
            // Popping in finally keeps the pushed matrix from leaking if drawing throws.
            graphics.pose().popMatrix();
        }
    }

    private record Row(Component name, Component score, int nameWidth, int scoreWidth) {
    }
}
