/*
 * Registers the client-side "/ht" command tree through Fabric's client command callback and routes
 * each subcommand to state held by TelroNoClient (the enabled flag, translation manager, update
 * notice and chat capture) or to the static TranslationProfiler and TooltipInspection. Replies go
 * back to the issuing source as chat feedback, mostly through sendMessage, which adds an "[HT] "
 * prefix. Handlers return 1 on success and 0 when a requested error page is out of range or the
 * update setting cannot be saved. Nothing is registered until register() is called; after that the
 * tree is built each time the callback fires, using the dispatcher it supplies.
 */
package ru.telrono.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import ru.telrono.TelroNoClient;
import ru.telrono.TranslationProfiler;
import ru.telrono.tooltip.TooltipInspection;
import ru.telrono.translation.ChatCapture;
import ru.telrono.translation.TranslationManager;
import ru.telrono.update.CurseForgeUpdates;
import ru.telrono.update.UpdateNotice;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class TranslatorCommands {
    private TranslatorCommands() {
    }

    public static void register() {
        // The registry access argument from the callback is ignored; only the dispatcher is needed
        // to build the tree.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                registerCommands(dispatcher)
        );
    }

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The executes call at the very end of this chain belongs to the root literal, so typing
        // "/ht" with no subcommand prints the help lines.
        dispatcher.register(ClientCommands.literal("ht")
                .then(ClientCommands.literal("on")
                        .executes(context -> {
                            TelroNoClient.setEnabled(true);
                            sendMessage(context.getSource(), "Перевод включён.");
                            return 1;
                        }))
                .then(ClientCommands.literal("off")
                        .executes(context -> {
                            TelroNoClient.setEnabled(false);
                            sendMessage(context.getSource(), "Перевод выключен.");
                            return 1;
                        }))
                .then(ClientCommands.literal("toggle")
                        .executes(context -> {
                            // Reads the current flag and writes its negation, then picks the reply
                            // from the new value, so a translator that was on ends up off and
                            // replies "Перевод выключен."
                            boolean enabled = !TelroNoClient.isEnabled();
                            TelroNoClient.setEnabled(enabled);
                            sendMessage(context.getSource(), enabled
                                    ? "Перевод включён."
                                    : "Перевод выключен.");
                            return 1;
                        }))
                .then(ClientCommands.literal("reload")
                        .executes(context -> {
                            TranslationManager translationManager =
                                    TelroNoClient.getTranslationManager();
                            // Loading finishes before any count is read, so the reply below
                            // reports the dictionaries just loaded, not the previous ones.
                            translationManager.load();

                            // The error part is dropped entirely when there are no errors, while
                            // warnings are always reported; with 0 errors and 3 warnings the reply
                            // ends "..., предупреждений: 3. Подробности: /ht errors".
                            String errors = translationManager.getLoadErrorCount() == 0
                                    ? ""
                                    : ", ошибок: " + translationManager.getLoadErrorCount();

                            sendMessage(
                                    context.getSource(),
                                    "Словари перезагружены. Предметов: "
                                            + translationManager.getItemCount()
                                            + ", переводов меню: "
                                            + translationManager.getMenus().size()
                                            + errors
                                            + ", предупреждений: "
                                            + translationManager.getLoadWarningCount()
                                            + ". Подробности: /ht errors"
                            );

                            return 1;
                        }))
                .then(ClientCommands.literal("errors")
                        .executes(context -> showErrorPage(context.getSource(), 1))
                        .then(ClientCommands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> showErrorPage(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "page")
                                ))))
                .then(ClientCommands.literal("inspect")
                        .executes(context -> {
                            // The output path sits under the Fabric config directory, inside the
                            // hypixel-translator/diagnostics folder.
                            Path target = FabricLoader.getInstance().getConfigDir()
                                    .resolve("hypixel-translator/diagnostics/tooltip-stats.json");
                            // The callback captures this command's source, so any later messages
                            // from the inspection go to the same player who armed it.
                            TooltipInspection.arm(target, message -> sendMessage(context.getSource(), message));
                            sendMessage(context.getSource(), "Наведите на оружие: характеристики до и после перевода сохранятся один раз в локальный файл.");
                            return 1;
                        }))
                .then(ClientCommands.literal("status")
                        .executes(context -> {
                            TranslationManager translationManager =
                                    TelroNoClient.getTranslationManager();

                            String state = TelroNoClient.isEnabled()
                                    ? "включён"
                                    : "выключен";

                            sendMessage(
                                    context.getSource(),
                                    "Сборка " + TelroNoClient.buildVersion()
                                            + ". Перевод: " + state
                                            + ", предметов: "
                                            + translationManager.getItemCount()
                                            + ", переводов меню: "
                                            + translationManager.getMenus().size()
                            );
                            // The runtime summary is sent as one more prefixed line after the
                            // build and counts line.
                            sendMessage(context.getSource(), TelroNoClient.runtimeSummary());
                            sendMessage(context.getSource(), "SHA-256 словарей: "
                                    + translationManager.getDictionaryFingerprint()
                                    + "; ошибок: " + translationManager.getLoadErrorCount()
                                    + ", предупреждений: " + translationManager.getLoadWarningCount());

                            return 1;
                        }))
                .then(ClientCommands.literal("update")
                        .executes(context -> {
                            // Feedback from the update check goes straight to sendFeedback as
                            // components, without the "[HT] " prefix that sendMessage adds.
                            TelroNoClient.getUpdateNotice().check(context.getSource().getClient(), context.getSource()::sendFeedback);
                            return 1;
                        })
                        .then(ClientCommands.literal("on")
                                .executes(context -> setUpdateChecks(context.getSource(), true)))
                        .then(ClientCommands.literal("off")
                                .executes(context -> setUpdateChecks(context.getSource(), false)))
                        .then(ClientCommands.literal("test")
                                .executes(context -> {
                                    // Builds the notice from a Release made locally from the
                                    // current build version and 0L, so it shows what the notice
                                    // looks like without running check.
                                    context.getSource().sendFeedback(UpdateNotice.message(
                                            new CurseForgeUpdates.Release(TelroNoClient.buildVersion(), 0L),
                                            true
                                    ));
                                    return 1;
                                })))
                .then(ClientCommands.literal("perf")
                        .executes(context -> showPerfStatus(context.getSource()))
                        .then(ClientCommands.literal("start")
                                .executes(context -> {
                                    // Profiling stays on until stop is called; the reply tells the
                                    // player to hover an item first so there is something to
                                    // measure.
                                    TranslationProfiler.start();
                                    sendMessage(context.getSource(), "Замеры включены. Наведите на предмет, затем /ht perf stop. Тексты и файлы не записываются.");
                                    return 1;
                                }))
                        .then(ClientCommands.literal("stop")
                                .executes(context -> {
                                    TranslationProfiler.stop();
                                    // Stopping is followed straight away by the status lines, so
                                    // the results appear without a separate status command.
                                    return showPerfStatus(context.getSource());
                                }))
                        .then(ClientCommands.literal("status")
                                .executes(context -> showPerfStatus(context.getSource()))))
                .then(ClientCommands.literal("capture")
                        .executes(context -> showCaptureStatus(context.getSource()))
                        .then(ClientCommands.literal("start")
                                .executes(context -> {
                                    // After enabling, two notices are sent and then the status,
                                    // which includes the file path if the capture has one.
                                    TelroNoClient.getChatCapture().setEnabled(true);
                                    sendMessage(context.getSource(), "Запись системных сообщений и реплик NPC в локальный файл включена. Остановить: /ht capture stop.");
                                    sendMessage(context.getSource(), "Сообщения сервера могут содержать имена и другие личные данные. Проверьте файл перед передачей.");
                                    return showCaptureStatus(context.getSource());
                                }))
                        .then(ClientCommands.literal("stop")
                                .executes(context -> {
                                    // Disabling sends no notice of its own; the status lines that
                                    // follow confirm the new state.
                                    TelroNoClient.getChatCapture().setEnabled(false);

                                    return showCaptureStatus(context.getSource());
                                }))
                        .then(ClientCommands.literal("status")
                                .executes(context -> showCaptureStatus(context.getSource()))))
                .executes(context -> {
                    // Help lines are already styled components, so they are sent directly and not
                    // through sendMessage.
                    for (Component line : helpLines()) {
                        context.getSource().sendFeedback(line);
                    }
                    return 1;
                }));
    }

    /**
     * Builds the help text: a gold heading followed by one entry per listed command, each
     * formatted by helpEntry.
     */
    private static List<Component> helpLines() {
        return List.of(
                Component.literal("[HT] Команды переводчика").withStyle(ChatFormatting.GOLD),
                helpEntry("/ht on", "Включить перевод"),
                helpEntry("/ht off", "Выключить перевод"),
                helpEntry("/ht toggle", "Переключить перевод"),
                helpEntry("/ht reload", "Перезагрузить словари"),
                helpEntry("/ht errors", "Ошибки и предупреждения; /ht errors 2 — следующая страница"),
                helpEntry("/ht status", "Состояние переводчика"),
                helpEntry("/ht update", "Проверить обновления; on/off — включить/выключить; test — пример уведомления")
        );
    }

    /**
     * Sends each line from TranslationProfiler.status() with the prefix; it returns 1 even when
     * the status list is empty.
     */
    private static int showPerfStatus(FabricClientCommandSource source) {
        for (String line : TranslationProfiler.status()) {
            sendMessage(source, line);
        }
        return 1;
    }

    /**
     * setEnabled can throw IOException while saving the setting; in that case no check runs, an
     * error about the config folder is shown and 0 is returned.
     */
    private static int setUpdateChecks(FabricClientCommandSource source, boolean enabled) {
        try {
            TelroNoClient.getUpdateNotice().setEnabled(enabled);
            sendMessage(source, enabled ? "Проверка обновлений включена." : "Проверка обновлений выключена.");
            // A check runs right after the setting is turned on, but only once it has been saved
            // without error; turning checks off triggers none.
            if (enabled) {
                TelroNoClient.getUpdateNotice().check(source.getClient(), source::sendFeedback);
            }
            return 1;
        } catch (IOException exception) {
            sendMessage(source, "Не удалось сохранить настройку обновлений. Проверьте доступ к папке config/hypixel-translator.");
            return 0;
        }
    }

    /**
     * Shows the command in aqua followed by " — description" in gray, combined into one empty
     * parent component.
     */
    private static Component helpEntry(String command, String description) {
        return Component.empty()
                .append(Component.literal(command).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" — " + description).withStyle(ChatFormatting.GRAY));
    }

    // Lists load errors and warnings in pages of five lines.
    private static int showErrorPage(FabricClientCommandSource source, int page) {
        TranslationManager translationManager = TelroNoClient.getTranslationManager();
        // Errors are added first and warnings after them into one list, so a page boundary can
        // fall inside either group.
        List<String> messages = new ArrayList<>();
        translationManager.getLoadErrors().forEach(message -> messages.add("Ошибка: " + message));
        translationManager.getLoadWarnings().forEach(message -> messages.add("Предупреждение: " + message));
        if (messages.isEmpty()) {
            sendMessage(source, "Ошибок и предупреждений конфигурации нет.");
            return 1;
        }

        int pageSize = 5;
        // Ceiling division gives the page count: 11 messages make (11 + 4) / 5 = 3 pages, while
        // exactly 10 make 2.
        int pages = (messages.size() + pageSize - 1) / pageSize;
        // A page past the end reports the valid range and returns 0; the empty case has already
        // returned above, so pages is at least 1 here.
        if (page > pages) {
            sendMessage(source, "Доступны страницы 1–" + pages + ". Пример: /ht errors 1");
            return 0;
        }

        // The header counts come from the manager's error and warning counts, not from the size of
        // the combined list.
        sendMessage(source, "Ошибок: " + translationManager.getLoadErrorCount()
                + ", предупреждений: " + translationManager.getLoadWarningCount()
                + ". Страница " + page + "/" + pages);
        // For page 3 of 11 messages the loop covers indexes 10 up to min(15, 11) = 11, so only
        // index 10 is shown; Math.min stops the last page from reading past the end of the list.
        for (int index = (page - 1) * pageSize; index < Math.min(page * pageSize, messages.size()); index++) {
            sendMessage(source, messages.get(index));
        }
        // The "next page" hint is shown only when a later page exists, so the last page ends
        // without it.
        if (page < pages) {
            sendMessage(source, "Далее: /ht errors " + (page + 1));
        }
        return 1;
    }

    /**
     * Every plain-text reply gets the "[HT] " prefix here as an unstyled literal component.
     */
    private static void sendMessage(FabricClientCommandSource source, String message) {
        source.sendFeedback(Component.literal("[HT] " + message));
    }

    private static int showCaptureStatus(FabricClientCommandSource source) {
        ChatCapture capture = TelroNoClient.getChatCapture();
        sendMessage(source, "Сбор: " + capture.status());
        // The file line is skipped when the capture reports no file, so the status alone is shown.
        if (capture.file() != null) {
            sendMessage(source, "Файл: " + capture.file().toAbsolutePath());
        }
        return 1;
    }
}
