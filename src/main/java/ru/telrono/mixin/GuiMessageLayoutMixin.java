/*
 * Replaces vanilla chat line wrapping for unsigned messages that SystemChatTranslator accepts and
 * that contain a line SystemChatLayout marks as a translated notice. Such messages are wrapped by
 * a SystemChatLayout plan. If any check fails, the injection returns without a value and vanilla
 * splitting runs.
 */
package ru.telrono.mixin;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.telrono.translation.SystemChatLayout;
import ru.telrono.translation.SystemChatTranslator;

@Mixin(GuiMessage.class)
public class GuiMessageLayoutMixin {
    @Inject(method = "splitLines", at = @At("HEAD"), cancellable = true)
    private void layoutNotice(Font font, int width, CallbackInfoReturnable<List<FormattedCharSequence>> returnable) {
        GuiMessage self = (GuiMessage) (Object) this;
        // A null signature marks an unsigned message, and eligibility is judged on its plain
        // string.
        if (self.signature() == null && SystemChatTranslator.isEligible(self.content().getString())) {
            if (self.content().getString().lines().noneMatch(SystemChatLayout::translatedNotice)) {
                return;
            }
            SystemChatLayout.Plan plan = SystemChatLayout.prepare(self.content());
            if (plan == null) {
                return;
            }
            // A tag icon takes space beside the text, so its width plus 6 comes off the wrap
            // width; for example a 9-pixel icon turns 320 into 305.
            if (self.tag() != null && self.tag().icon() != null) {
                width -= self.tag().icon().width + 6;
            }
            // Setting the return value cancels the vanilla method.
            returnable.setReturnValue(plan.layout(self.content(), font.getSplitter(), width).stream()
                    .map(Component::getVisualOrderText)
                    .toList());
        }
    }
}
