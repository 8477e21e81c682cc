/*
 * Changes the string that REI's tooltip search argument tests against, so a query is matched
 * against the text from the translation manager's tooltip search index. With Pseudo and require =
 * 0, the mixin applies nothing when the REI class or call is absent.
 */
package ru.telrono.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import ru.telrono.TelroNoClient;
import ru.telrono.translation.TranslationManager;

@Pseudo
@Mixin(targets = "me.shedaniel.rei.impl.client.search.argument.type.TooltipArgumentType", remap = false)
public abstract class ReiTooltipSearchMixin {
    /**
     * Index 0 is the String passed to each testString call inside matches.
     */
    @ModifyArg(
            method = "matches(Ljava/lang/String;Lme/shedaniel/rei/api/common/entry/EntryStack;Lnet/minecraft/util/Unit;Lme/shedaniel/rei/impl/client/search/argument/type/ArgumentType$ResultSink;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lme/shedaniel/rei/impl/client/search/argument/type/ArgumentType$ResultSink;testString(Ljava/lang/String;)Z",
                    remap = false
            ),
            index = 0,
            require = 0,
            remap = false
    )
    private String telroNo$searchBothLanguages(String original) {
        TranslationManager manager = TelroNoClient.getTranslationManager();
        // Until the manager exists, the tooltip text passes through unchanged.
        return manager == null ? original : manager.getTooltipSearchIndex().searchableText(original);
    }
}
