/*
 * Applies sidebar translation for callers that hold either a component or a legacy § coded string.
 * It does so only while translation is enabled, a manager and a world exist, and
 * SidebarTranslations recognises the sidebar objective's title as SkyBlock. The string path parses
 * the codes into a component, translates it as a sidebar line, and writes the result back as a §
 * coded string.
 */
package ru.telrono.translation;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

import ru.telrono.TelroNoClient;

public final class CustomSidebarTranslations {
   private CustomSidebarTranslations() {
   }

   private static TranslationManager activeManager() {
      if (!TelroNoClient.isEnabled()) {
         return null;
      }
      final TranslationManager manager = TelroNoClient.getTranslationManager();
      final Minecraft client = Minecraft.getInstance();
      if (manager == null || client.level == null) {
         return null;
      }
      final Objective objective = client.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
      // With no sidebar objective, or a non-SkyBlock title, null is returned and callers pass the
      // original through.
      return objective != null && SidebarTranslations.isSkyBlock(objective.getDisplayName())
         ? manager
         : null;
   }

   public static Component component(final Component original) {
      final TranslationManager manager = activeManager();
      return manager == null ? original : SidebarTranslations.line(original, manager);
   }

   public static String string(final String original) {
      final TranslationManager manager = activeManager();
      return manager == null ? original : string(original, manager);
   }

   /** Возвращает исходную строку, если перевод не изменил текст; иначе собирает строку с кодами форматирования. */
   public static String string(final String original, final TranslationManager manager) {
      final Component source = ManualTextFormatting.parse(original, Style.EMPTY);
      final Component translated = SidebarTranslations.line(source, manager);
      // Equal plain text returns the caller's exact string, codes included, instead of a rebuilt
      // one.
      if (source.getString().equals(translated.getString())) {
         return original;
      }
      final StringBuilder result = new StringBuilder();
      translated.visit((style, text) -> {
         // Each styled run starts with a reset so the previous run's style does not carry over. A
         // bold red "A" followed by a plain "B" becomes §r§c§lA§rB.
         result.append(ChatFormatting.RESET);
         if (style.getColor() != null) {
            // The colour is matched by exact RGB against the legacy colours. A colour with no
            // legacy match adds no colour code, so that run shows the default colour.
            for (final ChatFormatting color : ChatFormatting.values()) {
               final TextColor legacyColor = TextColor.fromLegacyFormat(color);
               if (legacyColor != null && legacyColor.getValue() == style.getColor().getValue()) {
                  result.append(color);
                  break;
               }
            }
         }
         if (style.isBold()) {
            result.append(ChatFormatting.BOLD);
         }
         if (style.isItalic()) {
            result.append(ChatFormatting.ITALIC);
         }
         if (style.isUnderlined()) {
            result.append(ChatFormatting.UNDERLINE);
         }
         if (style.isStrikethrough()) {
            result.append(ChatFormatting.STRIKETHROUGH);
         }
         if (style.isObfuscated()) {
            result.append(ChatFormatting.OBFUSCATED);
         }
         result.append(text);
         // Returning empty tells visit to continue, so every run is appended.
         return Optional.empty();
      }, Style.EMPTY);
      return result.toString();
   }
}
