/*
 * Writes a one-shot JSON dump of a tooltip's stat lines for inspection. arm stores a pending
 * request in a volatile field. The next capture whose incoming lines include a stat line clears
 * that request, then records the item name, the translation flag and the stat lines from the item
 * lore, the incoming tooltip and the rendered tooltip. Each line is kept as plain text, as a
 * serialized component and as styled spans with code points. The request's consumer then receives
 * either the saved path or the error message.
 */
package ru.telrono.tooltip;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import ru.telrono.translation.TranslationManager;

public final class TooltipInspection {
    /**
     * Used with find on normalized text, so a label must begin the line and be followed by
     * optional whitespace and a colon.
     */
    private static final Pattern STAT = Pattern.compile("^(?:damage|strength|crit damage|attack speed|intelligence|gear score|gemstones|урон|сила|критический урон|скорость атаки|интеллект|уровень экипировки|самоцветы)\\s*:");
    private static volatile Request pending;

    private TooltipInspection() {
    }

    /**
     * Replaces any earlier request that was not yet consumed.
     */
    public static void arm(Path file, Consumer<String> feedback) {
        pending = new Request(file, feedback);
    }

    public static boolean isArmed() {
        return pending != null;
    }

    static void capture(ItemStack stack, List<Component> serverLines, List<Component> rendered,
                        boolean translationEnabled) {
        // Read once into a local so a concurrent arm cannot change the request partway through
        // this call.
        Request request = pending;
        // Tooltips without stat lines leave the request armed for a later item.
        if (request == null || serverLines.stream().noneMatch(TooltipInspection::isStatLine)) return;
        // Cleared before writing, so a failed write still uses up the request and only one attempt
        // is made per arm.
        pending = null;
        try {
            JsonObject root = new JsonObject();
            root.addProperty("translationEnabled", translationEnabled);
            root.addProperty("item", stack.getHoverName().getString());
            ItemLore lore = stack.get(DataComponents.LORE);
            // Missing lore produces an empty array.
            root.add("serverLoreStats",
                    linesToJsonArray(lore == null ? List.of() : lore.lines()));
            root.add("beforeOurTranslation", linesToJsonArray(serverLines));
            root.add("afterOurTranslation", linesToJsonArray(rendered));
            Files.createDirectories(request.file().toAbsolutePath().getParent());
            Files.writeString(request.file(), new GsonBuilder().setPrettyPrinting()
                    .disableHtmlEscaping().create().toJson(root), StandardCharsets.UTF_8);
            request.feedback().accept("Характеристики сохранены: " + request.file().toAbsolutePath());
        } catch (Exception error) {
            request.feedback().accept("Не удалось сохранить характеристики: " + error.getMessage());
        }
    }

    private static boolean isStatLine(Component line) {
        return STAT.matcher(TranslationManager.normalize(line.getString())).find();
    }

    private static JsonArray linesToJsonArray(List<Component> lines) {
        JsonArray result = new JsonArray();
        for (Component line : lines) {
            // Non-stat lines are skipped, so every array holds only stat lines.
            if (!isStatLine(line)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("text", line.getString());
            entry.add("component", ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, line)
                    .getOrThrow());
            JsonArray spans = new JsonArray();
            // Returning empty keeps the visit going, so one span is recorded per styled text
            // piece.
            line.visit((style, text) -> {
                JsonObject span = new JsonObject();
                span.addProperty("text", text);
                JsonArray codepoints = new JsonArray();
                // "A" becomes "U+0041"; code points above FFFF print with more digits.
                text.codePoints().forEach(value -> codepoints.add(String.format("U+%04X", value)));
                span.add("codepoints", codepoints);
                span.addProperty("style", style.toString());
                spans.add(span);
                return Optional.empty();
            }, Style.EMPTY);
            entry.add("renderedSpans", spans);
            result.add(entry);
        }
        return result;
    }

    private record Request(Path file, Consumer<String> feedback) {
    }
}
