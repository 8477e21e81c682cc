/*
 * Rewrites each message passed to the chat's addMessage(Component) before the chat keeps it, as
 * long as a translation manager exists and translation is on. A message the manager reports as
 * remembered server chat goes to the full system-chat translator, or to the NPC translator if it
 * is not eligible. Any other message gets only the local rules. A changed result is then
 * re-aligned to the chat width, and any runtime failure leaves the original message shown.
 */
package ru.telrono.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.telrono.TelroNoClient;
import ru.telrono.translation.NpcMessageTranslator;
import ru.telrono.translation.SystemChatLayout;
import ru.telrono.translation.SystemChatTranslator;
import ru.telrono.translation.TranslationManager;

@Mixin(ChatComponent.class)
public class ChatComponentMixin {
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true)
    private Component telroNo$translateChat(Component message) {
        TranslationManager manager = TelroNoClient.getTranslationManager();
        if (manager == null || !TelroNoClient.isEnabled()) return message;
        try {
            // Server system chat remembered by the GAME listener; anything else gets the local rules only.
            Component translated;
            if (!manager.consumeSystemMessage(message)) {
                translated = manager.getSystemChat().translateLocal(message, manager);
            } else if (SystemChatTranslator.isEligible(message.getString())) {
                translated = manager.getSystemChat().translate(message, manager);
            } else {
                translated = NpcMessageTranslator.translate(message, manager);
            }
            // Layout is prepared only when a translator returned a different object; an unchanged
            // message, or a null plan, is returned as it is.
            SystemChatLayout.Plan plan = translated == message ? null : SystemChatLayout.prepare(message);
            return plan == null ? translated : plan.alignLogicalLines(translated,
                    Minecraft.getInstance().font.getSplitter(), ((ChatComponent) (Object) this).getWidth());
        } catch (RuntimeException exception) {
            System.err.println("[Hypixel Translator] Chat kept original: " + exception.getMessage());
            return message;
        }
    }
}
