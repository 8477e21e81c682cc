/*
 * Hooks four HUD methods while translation is on and a manager exists. When the sidebar title
 * passes the SkyBlock check, SidebarRenderer draws the scoreboard sidebar in place of the game's
 * own code. The action bar, title and held-item name arguments are replaced by their translations
 * on entry. Every hook goes through telroNo$manager, so with translation off each value passes
 * unchanged and the sidebar draws normally.
 */
package ru.telrono.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.telrono.TelroNoClient;
import ru.telrono.tooltip.TooltipTranslator;
import ru.telrono.translation.ActionBarTranslations;
import ru.telrono.translation.AreaDiscoveryTranslations;
import ru.telrono.translation.SidebarRenderer;
import ru.telrono.translation.SidebarTranslations;
import ru.telrono.translation.TranslationManager;

/** The HUD's sidebar, action bar, titles and held item name, while translation is on. */
@Mixin(Hud.class)
public class HudMixin {
    /**
     * The current subtitle is read so that a title can be translated together with the subtitle
     * shown beside it.
     */
    @Shadow
    private Component subtitle;

    @Inject(method = "displayScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void telroNo$sidebar(GuiGraphicsExtractor graphics, Objective objective, CallbackInfo info) {
        TranslationManager manager = telroNo$manager();
        if (manager != null && SidebarTranslations.isSkyBlock(objective.getDisplayName())) {
            SidebarRenderer.render(graphics, objective, manager, Hud.SCORE_DISPLAY_ORDER);
            // This is reached only after SidebarRenderer has drawn, and cancelling skips the
            // game's own sidebar drawing so the sidebar is not drawn twice.
            info.cancel();
        }
    }

    @ModifyVariable(method = "renderOverlayMessage", at = @At("HEAD"), argsOnly = true)
    private Component telroNo$actionBar(Component message) {
        TranslationManager manager = telroNo$manager();
        return manager == null ? message : ActionBarTranslations.translate(message, manager);
    }

    @ModifyVariable(method = "renderTitle", at = @At("HEAD"), argsOnly = true)
    private Component telroNo$areaTitle(Component title) {
        TranslationManager manager = telroNo$manager();
        return manager == null ? title : AreaDiscoveryTranslations.translate(title, subtitle, manager.getAreas());
    }

    @ModifyVariable(method = "renderSelectedItemName", at = @At("HEAD"), argsOnly = true)
    private Component telroNo$heldItemName(Component name) {
        TranslationManager manager = telroNo$manager();
        return manager == null ? name : TooltipTranslator.translateItemNameForDisplay(name, manager);
    }

    /**
     * Null when translation is off even if a manager exists, so each hook's single null check
     * covers both cases.
     */
    private static TranslationManager telroNo$manager() {
        return TelroNoClient.isEnabled() ? TelroNoClient.getTranslationManager() : null;
    }
}
