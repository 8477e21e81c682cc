/*
 * Translates a title as an area name only when its subtitle reads exactly "NEW AREA DISCOVERED",
 * with or without the exclamation mark, after § codes and outer whitespace are removed. If any
 * argument is null, the title is returned unchanged.
 */
package ru.telrono.translation;

import net.minecraft.network.chat.Component;

public final class AreaDiscoveryTranslations {
   private AreaDiscoveryTranslations() {
   }

   public static Component translate(final Component original, final Component subtitle,
         final QuestTranslations areas) {
      if (original == null || subtitle == null || areas == null) {
         return original;
      }
      final String announcement = subtitle.getString().replaceAll("(?i)§[0-9a-fk-or]", "").strip();
      return announcement.equals("NEW AREA DISCOVERED!") || announcement.equals("NEW AREA DISCOVERED")
         ? areas.component(original) : original;
   }
}
