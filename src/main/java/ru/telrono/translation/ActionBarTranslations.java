/*
 * Decides whether an action-bar component goes through the manager's action-bar parts translation.
 * It strips legacy § codes from the plain text and then looks for a mana counter, a skill XP gain
 * or the not-enough-mana warning. Any other text is returned as the same component.
 */
package ru.telrono.translation;

import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public final class ActionBarTranslations {
   /** Число с разделителями и необязательным суффиксом k/m/b. */
   private static final String NUMBER = "[0-9][0-9,.]*(?:[kKmMbB])?";
   private static final Pattern MANA = Pattern.compile(NUMBER + "/" + NUMBER + "[\\p{S}\\p{Co}\\p{M}\\s]*Mana\\b");
   private static final Pattern XP = Pattern.compile("\\+" + NUMBER
      + "\\s+(?:Foraging|Mining|Farming|Combat|Fishing|Enchanting|Alchemy|Taming"
      + "|Carpentry|Runecrafting|Social|Hunting|Dungeoneering)"
      + "(?:\\s+(?:XP|Experience))?\\s*\\(");
   private static final Pattern MANA_WARNING = Pattern.compile(
      "(?<![\\p{L}\\p{N}_])NOT ENOUGH MANA(?![\\p{L}\\p{N}_])");

   private ActionBarTranslations() {
   }

   public static Component translate(final Component original, final TranslationManager manager) {
      if (original == null) {
         return null;
      }
      // Codes are removed before matching so that a counter such as "§b120/200 Mana" still matches
      // when colour codes split the digits from the word.
      final String plain = original.getString().replaceAll("(?i)§[0-9a-fk-or]", "");
      return MANA.matcher(plain).find() || XP.matcher(plain).find()
         || MANA_WARNING.matcher(plain).find() ? manager.getActionBar().parts(original) : original;
   }
}
