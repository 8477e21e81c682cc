/*
 * Client entry point that builds the translation manager, chat capture and update notice, then
 * registers tick, lifecycle, connection and chat listeners that use them. Each non-overlay game
 * message is first remembered by the translation manager; then, when capture is on and the text is
 * eligible, it is translated by the system-chat or NPC path and written to capture. The instances
 * live in static fields read through the static getters, so those getters return null until
 * onInitializeClient has run. A tick listener shows new capture errors in chat.
 */
package ru.telrono;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

import ru.telrono.command.TranslatorCommands;
import ru.telrono.tooltip.TooltipTranslator;
import ru.telrono.translation.ChatCapture;
import ru.telrono.translation.NpcMessageTranslator;
import ru.telrono.translation.SystemChatTranslator;
import ru.telrono.translation.TranslationManager;
import ru.telrono.update.UpdateNotice;

public class TelroNoClient implements ClientModInitializer {
    // Whether translation is turned on.
    private static boolean enabled = true;
    /**
     * Volatile so a reader on another thread sees the instance assigned at initialization.
     */
    private static volatile TranslationManager translationManager;
    private static ChatCapture chatCapture;
    private static UpdateNotice updateNotice;

    @Override
    public void onInitializeClient() {
        translationManager = new TranslationManager();
        // Loaded before any listener that uses it is registered.
        translationManager.load();
        chatCapture = new ChatCapture(FabricLoader.getInstance().getConfigDir().resolve("hypixel-translator"));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> chatCapture.setEnabled(false));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> chatCapture.close());
        // Single-element array so the tick lambda can update the last reported error; starting
        // from empty means nothing is shown until an error appears.
        final String[] lastCaptureError = {""};
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Report each new capture error once, while a player is present.
            String error = chatCapture.error();
            // The stored value only changes while a player exists, so an error raised with no
            // player is shown once one joins; a change back to empty just records it silently.
            if (!error.equals(lastCaptureError[0]) && client.player != null) {
                if (!error.isEmpty()) ClientUi.chat(client).addClientSystemMessage(Component.literal(
                        "[HT] Сбор чата остановлен: " + error + ". Подробности: /ht capture status"));
                lastCaptureError[0] = error;
            }
        });
        TooltipTranslator.register(translationManager);
        TranslatorCommands.register();
        JoinNotice.register();
        updateNotice = new UpdateNotice(
                buildVersion(),
                FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion()
                        .getFriendlyString(),
                FabricLoader.getInstance().getConfigDir().resolve("hypixel-translator/update-check.json")
        );
        updateNotice.register();
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages, shown above the hotbar, are neither remembered nor captured.
            if (overlay) {
                return;
            }
            try {
                // A failure here is only logged, so capture below still runs for the same message.
                if (enabled) translationManager.rememberSystemMessage(message);
            } catch (Exception exception) {
                System.err.println("[Hypixel Translator] System chat kept original: " + exception.getMessage());
            }
            try {
                if (chatCapture.isEnabled() && ChatCapture.isEligible(message.getString())) {
                    Component translated;
                    // With translation off, the original is stored as the translation, and the
                    // enabled flag passed to capture records that.
                    if (!enabled) {
                        translated = message;
                    } else if (SystemChatTranslator.isEligible(message.getString())) {
                        translated = translationManager.getSystemChat().translate(message, translationManager);
                    } else {
                        translated = NpcMessageTranslator.translate(message, translationManager);
                    }
                    chatCapture.capture(message, translated, enabled);
                }
            } catch (Exception exception) {
                // Any error stops capture with a reason, which the tick listener then reports in
                // chat.
                chatCapture.stopWithError("ошибка обработки: " + exception.getMessage());
            }
        });
        System.out.println("[Hypixel Translator] Client initialized.");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static TranslationManager getTranslationManager() {
        return translationManager;
    }

    public static ChatCapture getChatCapture() {
        return chatCapture;
    }

    public static UpdateNotice getUpdateNotice() {
        return updateNotice;
    }

    public static String buildVersion() {
        // Falls back to dev when no hypixel_translator container is present.
        return FabricLoader.getInstance().getModContainer("hypixel_translator")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("dev");
    }

    public static String runtimeSummary() {
        FabricLoader loader = FabricLoader.getInstance();
        String mod = buildVersion();
        String minecraft = loader.getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
        // Example: a development run with neither container present gives HT dev; Minecraft
        // unknown; Java followed by the java.version value; dev.
        return "HT " + mod + "; Minecraft " + minecraft + "; Java " + System.getProperty("java.version") + "; "
                + (loader.isDevelopmentEnvironment() ? "dev" : "JAR") + ".";
    }
}
