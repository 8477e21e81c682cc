// Stand-in for SkyHanni's ScoreboardLine (SkyHanni is not served by any registry here): one line of its custom
// scoreboard, the text (§ codes allowed) it shows and how that is aligned.
package at.hannibal2.skyhanni.features.gui.customscoreboard;

import at.hannibal2.skyhanni.utils.RenderUtils;

public final class ScoreboardLine {
    private final String display;

    public ScoreboardLine(String display, RenderUtils.HorizontalAlignment alignment) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
