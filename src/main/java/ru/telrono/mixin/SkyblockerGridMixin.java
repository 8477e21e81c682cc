/*
 * Swaps the cell components passed to Skyblocker's GridComponent.of for the result of
 * SkyblockerGridTranslations, so the grid is built from translated cells. Because the swap runs at
 * HEAD, the factory never sees the untranslated array.
 */
package ru.telrono.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.telrono.TelroNoClient;
import ru.telrono.translation.SkyblockerGridTranslations;
import ru.telrono.translation.TranslationManager;

@Pseudo
@Mixin(targets = "de.hysky.skyblocker.utils.render.text.GridComponent", remap = false)
public abstract class SkyblockerGridMixin {
    /**
     * Without an ordinal, the match is the only Component[] parameter.
     */
    @ModifyVariable(
            method = "of(Ljava/lang/String;[Lnet/minecraft/network/chat/Component;)Lnet/minecraft/network/chat/Component;",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0,
            remap = false
    )
    private static Component[] telroNo$gridCells(Component[] cells) {
        Minecraft client = Minecraft.getInstance();
        TranslationManager manager = TelroNoClient.getTranslationManager();
        // The original array is kept off the client thread, when the mod is disabled, before the
        // manager exists, or when item text is preserved.
        if (manager == null || client == null || !client.isSameThread()
                || !TelroNoClient.isEnabled()
                || manager.isItemTextPreserved()) {
            return cells;
        }
        return SkyblockerGridTranslations.translate(cells, manager);
    }
}
