// Stand-in for SkyHanni's RenderUtils (SkyHanni is not served by any registry here): only the alignment of drawn text.
package at.hannibal2.skyhanni.utils;

public final class RenderUtils {
    private RenderUtils() {
    }

    public enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }
}
