/*
 * Exercises tooltip translation in-process. TranslationManager loads an items dictionary from a
 * temporary folder, TooltipTranslator is registered on Fabric's item tooltip event, and the event
 * is fired on a hand-built tooltip that the callback edits in place. Colour codes are stripped
 * before the lines are compared.
 */
package ru.telrono.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.telrono.translation.TranslationManager;

class TooltipTranslatorTest {
    @TempDir
    Path dir;

    @Test
    void translatesAnItemsNameAndLoreFromTheDictionary() throws IOException {
        new Minecraft(System.out);
        Files.writeString(dir.resolve("items.json"), """
                {"Aspect of the End": {"translation": "Аспект Края",
                  "lines": {"Teleports you 8 blocks ahead.": "Телепортирует вас на 8 блоков вперёд."}}}
                """);
        // load reads the items.json written above, and register hooks the translator into the
        // event fired below.
        TranslationManager manager = new TranslationManager(dir, false);
        manager.load();
        TooltipTranslator.register(manager);

        ItemStack stack = new ItemStack();
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("§9Aspect of the End"));
        // An ArrayList is used because the callback changes the list in place; List.of would be
        // unmodifiable.
        List<Component> tooltip = new ArrayList<>(List.of(stack.getHoverName(), Component.literal("§7Teleports you 8 blocks ahead.")));
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, tooltip);

        // replaceAll drops each § code and the character after it, so only the plain text is
        // compared.
        assertEquals(List.of("Аспект Края", "Телепортирует вас на 8 блоков вперёд."),
                tooltip.stream().map(line -> line.getString().replaceAll("§.", "")).toList());
    }
}
