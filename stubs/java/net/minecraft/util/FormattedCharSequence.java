// Stand-in for Minecraft's FormattedCharSequence: text laid out for drawing. Here it keeps the styled text it
// was made from, which the stand-in renderer prints.
package net.minecraft.util;

import net.minecraft.network.chat.FormattedText;

public interface FormattedCharSequence {
    FormattedText text();

    static FormattedCharSequence of(FormattedText text) {
        return () -> text;
    }
}
