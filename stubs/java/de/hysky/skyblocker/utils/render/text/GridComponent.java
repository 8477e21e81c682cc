// Stand-in for Skyblocker's GridComponent (Skyblocker is not served by any registry here): a row of cells, such
// as a caption and its value, laid out as one text component.
package de.hysky.skyblocker.utils.render.text;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class GridComponent {
    private GridComponent() {
    }

    /** The cells one after another, the separator between each two. */
    public static Component of(String separator, Component... cells) {
        MutableComponent row = Component.empty();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) row.append(separator);
            row.append(cells[i]);
        }
        return row;
    }
}
