/*
 * Routes the text given to SkyHanni's custom scoreboard line constructor through
 * CustomSidebarTranslations before the constructor uses it.
 */
package ru.telrono.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.telrono.translation.CustomSidebarTranslations;

@Pseudo
@Mixin(targets = "at.hannibal2.skyhanni.features.gui.customscoreboard.ScoreboardLine", remap = false)
public abstract class SkyHanniScoreboardTextMixin {
    /**
     * At HEAD, argsOnly with ordinal 0 replaces the first String parameter; require = 0 lets it
     * apply nothing if that constructor is missing.
     */
    @ModifyVariable(
            method = "<init>(Ljava/lang/String;Lat/hannibal2/skyhanni/utils/RenderUtils$HorizontalAlignment;)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0,
            remap = false
    )
    private static String telroNo$sidebarText(String text) {
        return CustomSidebarTranslations.string(text);
    }
}
