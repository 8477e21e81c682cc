/*
 * Replaces the text argument of the Component and String text-drawing overloads of
 * GuiGraphicsExtractor with its translation from GuiTextTranslations. Both hooks pass along
 * whether the manager reports a menu open. Both return the text untouched while no manager exists
 * or translation is off.
 */
package ru.telrono.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.telrono.TelroNoClient;
import ru.telrono.translation.GuiTextTranslations;
import ru.telrono.translation.TranslationManager;

/** Text that screens draw; the HUD draws laid-out sequences and is translated by HudMixin. */
@Mixin(GuiGraphicsExtractor.class)
public class GuiGraphicsTextMixin {
    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)V",
            at = @At("HEAD"), argsOnly = true)
    private Component telroNo$screenComponent(Component text) {
        TranslationManager manager = TelroNoClient.getTranslationManager();
        // The menu flag is read fresh on each draw call rather than stored in the mixin.
        return manager == null || !TelroNoClient.isEnabled() ? text : GuiTextTranslations.component(text, manager, manager.isMenuOpen());
    }

    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V", at = @At("HEAD"), argsOnly = true)
    private String telroNo$screenString(String text) {
        TranslationManager manager = TelroNoClient.getTranslationManager();
        return manager == null || !TelroNoClient.isEnabled() ? text : GuiTextTranslations.string(text, manager, manager.isMenuOpen());
    }
}
